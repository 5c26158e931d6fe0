package com.valdetec.texter.activities.dialog.callback;

/**
 * Callback of a two-button alert dialog: button1 is the positive button, button2 the negative one,
 * and dialogCancelled reports back or an outside touch.
 */
public interface TwoButtonDialogCallback {

    void button1Pressed();

    void button2Pressed();

    void dialogCancelled();
}
