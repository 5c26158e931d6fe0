/*
 * Callbacks a translator screen receives as text is typed and translated, attachments change, or
 * the language or globe changes.
 */
package com.valdetec.texter.activities.main.v2.messaging;

public interface ITranslatorPresenter {
    void originalTextChanged();

    void translationRequested();

    void translationReceived();

    void finishedEditingText();

    void attachmentsChanged(int numberOfAttachments);

    void languageSelected();

    void globeWasPressed();
}
