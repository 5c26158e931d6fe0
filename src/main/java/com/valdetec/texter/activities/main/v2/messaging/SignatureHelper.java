/*
 * Sets up the composer's signature row from the API settings and the conversation's own flag. When
 * custom signatures are enabled and signature text exists, the row is shown, and the toggle and
 * text reflect whether the conversation has the signature on, which defaults to on. Otherwise, the
 * row and text are hidden. When the signature is on, the command callback runs with the current
 * message text.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.util.ApiSettingsSaver;

import java.io.IOException;

public class SignatureHelper {
    /**
     * A null context does nothing, so every view stays as it was. TAG is used only as the log tag.
     */
    public static void setupSignature(Context context, LinearLayout signatureParentView, ToggleButton signatureToggleButton, TextView textViewSignature, EditText editTextMessage, String fingerprint, String TAG,
                               ConversationLocalController conversationLocalController, ComposerAppearanceCommand command) {
        if (context != null) {
            if (ApiSettingsSaver.getInstance(context.getApplicationContext()).isCustomSignatureEnabled()) {
                // Stays enabled when there is no fingerprint, no stored conversation, or the
                // lookup throws an IOException, which is logged and otherwise ignored.
                boolean isSignatureEnabled = true;

                if (fingerprint != null) {
                    Conversation conversation = null;

                    try {
                        conversation = conversationLocalController.getConversationByFingerprint(fingerprint);
                    } catch (IOException e) {
                        Log.e(TAG, "error", e);
                    }

                    if (conversation != null) {
                        isSignatureEnabled = conversation.isSignatureEnabled;
                    }
                }

                String customSignature = ApiSettingsSaver.getInstance(context.getApplicationContext()).getCustomSignature();
                // An empty signature hides the row even though signatures are enabled in the
                // settings.
                if (!customSignature.isEmpty()) {
                    signatureParentView.setVisibility(View.VISIBLE);
                    textViewSignature.setText(customSignature);
                    //Update signature on enter screen
                    if (isSignatureEnabled) {
                        signatureToggleButton.setChecked(true);
                        textViewSignature.setVisibility(View.VISIBLE);
                        // The callback is skipped when the editor text is null, and the disabled
                        // branch never calls it.
                        if (editTextMessage.getText() != null) {
                            command.update(editTextMessage.getText().toString());
                        }
                    } else {
                        signatureToggleButton.setChecked(false);
                        textViewSignature.setVisibility(View.GONE);
                    }
                } else {
                    signatureParentView.setVisibility(View.GONE);
                    textViewSignature.setVisibility(View.GONE);
                }
            } else {
                signatureParentView.setVisibility(View.GONE);
                textViewSignature.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A callback the caller supplies; it receives the editor's current text when the signature is
     * shown as enabled.
     */
    interface ComposerAppearanceCommand {
        void update(String messageText);
    }
}
