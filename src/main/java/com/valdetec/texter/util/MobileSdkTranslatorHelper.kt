/*
 * Converts inbound app messages into SDK translation requests and looks up language names through
 * the SDK's TranslationController.
 */
package com.valdetec.texter.util

import com.valdetec.texter.dto.Message
import valdetec.mobile.translator.MessageToTranslate
import valdetec.mobile.translator.TranslationController

fun getMessagesToTranslateForConversation(inboundMessages: List<Message>): List<MessageToTranslate> {
    val messagesToTranslate: MutableList<MessageToTranslate> = ArrayList()
    for (message in inboundMessages) {
        // Inbound messages are always translated into English
        messagesToTranslate.add(transformZwMessageToMSDKMessageToTranslate(message, "en"))
    }
    return messagesToTranslate
}

/**
 * The message id is turned into a string for the request id, and the body becomes the text to
 * translate; for example, id 42 yields request id "42".
 */
fun transformZwMessageToMSDKMessageToTranslate(message: Message, toLanguageCode: String): MessageToTranslate {
    return MessageToTranslate(message.id.toString(), message.body, toLanguageCode, "")
}

fun getLanguageNameForCode(code: String):String?{
    val translationController = TranslationController()
    return translationController.getLanguageName(code)

}
