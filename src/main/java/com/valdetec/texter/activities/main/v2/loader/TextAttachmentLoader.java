/*
 * Collects the text of a message's text attachments into one string. It fetches the attachment
 * list through the injected MessageController, then downloads each attachment whose MIME type
 * starts with text/ through HostedContentController and appends the bytes in list order. Both
 * calls run on the caller's thread and block until they return.
 */
package com.valdetec.texter.activities.main.v2.loader;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.HostedContentController;
import com.valdetec.webclient2.MessageController;
import com.valdetec.webclient2.dto.MessageAttachment;

import java.io.IOException;
import java.util.List;

import roboguice.RoboGuice;

public class TextAttachmentLoader {

    private static final String TAG = TextAttachmentLoader.class.getSimpleName();

    private static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private static <T> T getInjectedController(Class<T> clazz, String name, Context context) {
        Key<T> id = Key.get(clazz, Names.named(name));
        return RoboGuice.getInjector(context).getInstance(id);
    }

    /**
     * Returns null when the list fetch throws or yields null; otherwise returns a string that is
     * empty when no text attachment has content.
     */
    public static String loadTextAttachment(Context context, long messageId) {

        MessageController messageController=getInjectedController(MessageController.class,"messageController",context);
        HostedContentController hostedContentController=getInjectedController(HostedContentController.class,"hostedContentController",context);
        String sessionKey = SessionSaver.getInstance(context).getSessionKey();
        List<MessageAttachment> messageAttachments;

        try {
            messageAttachments = messageController.getMessageAttachments(context, sessionKey, messageId);
        } catch (Exception e) {
            crashlytics.recordException(e);
            return null;
        }

        if (messageAttachments == null) {
            Log.e(TAG, "No attachments found Or failed to load attachments");
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (MessageAttachment attachment : messageAttachments) {
            // The MIME check ignores case, and attachments without a type are skipped.
            if (attachment.getMimeType() == null || !attachment.getMimeType().toLowerCase().startsWith("text/")) {
                continue;
            }
            try {
                byte[] bytes = hostedContentController.getContent(context, sessionKey, attachment.getStorageKey());
                if(bytes != null && bytes.length>0){
                    // Bytes are decoded with the platform default charset. An attachment whose
                    // download throws IOException is skipped, and the rest are still appended.
                    stringBuilder.append( new String(bytes));
                }

            } catch (IOException e) {
                crashlytics.recordException(e);
            }
        }

        return stringBuilder.toString();

    }

}
