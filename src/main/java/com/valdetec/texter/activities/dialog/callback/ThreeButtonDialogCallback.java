package com.valdetec.texter.activities.dialog.callback;

/**
 * Callback of a three-button alert dialog; button3 is the negative button.
 */
public interface ThreeButtonDialogCallback extends TwoButtonDialogCallback {

    void button3Pressed();
}
