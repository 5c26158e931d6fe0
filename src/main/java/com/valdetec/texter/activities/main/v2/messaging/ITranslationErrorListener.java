package com.valdetec.texter.activities.main.v2.messaging;

public interface ITranslationErrorListener {
    /**
     * Add the error to the banner
     * @param error the view's error to add
     */
    void addError(TranslatorViewErrorType error);

    /**
     * Counterpart of addError; passing the same error type clears that entry from the banner.
     */
    void removeError(TranslatorViewErrorType error);
}
