package com.valdetec.texter.activities.dialog.callback;

/**
 * Ignores every button, so a caller overrides only the buttons it cares about.
 */
public class DialogCallbackAdapter implements ThreeButtonDialogCallback {

    @Override
    public void button1Pressed() {
    }

    @Override
    public void button2Pressed() {
    }

    @Override
    public void button3Pressed() {
    }

    @Override
    public void dialogCancelled() {
    }
}
