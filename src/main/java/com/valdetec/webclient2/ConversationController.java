/*
 * Lists a session's conversations through one of two API versions and deletes a conversation, each
 * with a blocking ConversationsAPI call. list normalizes its paging arguments and then dispatches
 * to listV1 or listV2. Those two share a reply type but differ in failure handling: listV1 lets
 * transport errors propagate, while listV2 logs them and returns null. Both throw when the reply
 * or its conversation list is missing.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.webclient2.dto.Conversation;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.ConversationsAPI;
import com.valdetec.webclient2.response.ConversationListResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;

public class ConversationController extends AbstractCloudController {
    /**
     * Out-of-range paging values become null instead of being passed on: a start of -1 or below,
     * and a pageSize of 0 or below. For example, start=-1 and pageSize=0 reach the versioned
     * method as null and null, while start=0 and pageSize=25 pass unchanged.
     */
    public List<Conversation> list(final Context context, final String sessionKey, final boolean useApiV1, Integer start, Integer pageSize) throws IOException {
        if (start != null && start <= -1) {
            start = null;
        }
        if (pageSize != null && pageSize <= 0) {
            pageSize = null;
        }
        if (useApiV1) {
            return listV1(context, sessionKey, start, pageSize);
        } else {
            return listV2(context, sessionKey, start, pageSize);
        }
    }

    public List<Conversation> listV1(final Context context, final String sessionKey, final Integer start, final Integer pageSize) throws IOException {
        final Call<ConversationListResponse> listCall = RetrofitManager
                .getWebclient(context)
                .create(ConversationsAPI.class)
                .listV1(sessionKey, start, pageSize);

        ConversationListResponse listResponse = listCall.execute().body();

        if (listResponse == null || listResponse.getExtendedConversations() == null) {
            throw new IOException("Can't read response");
        }

        return listResponse.getExtendedConversations();
    }

    public List<Conversation> listV2(final Context context, final String sessionKey, final Integer start, final Integer pageSize) throws IOException {
        ConversationListResponse listResponse = null;
        final Call<ConversationListResponse> listCall = RetrofitManager
                .getWebclient(context)
                .create(ConversationsAPI.class)
                .listV2(sessionKey, start, pageSize);

        // Only the network call is guarded. A transport IOException is logged to Logcat and
        // Crashlytics and gives null, whereas listV1 lets it propagate.
        try {
            listResponse = listCall.execute().body();
        } catch (IOException e) {
            Log.e("LIST_V2","Failed to call ListV2");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getMessage());
            return null;
        }

        if (listResponse == null || listResponse.getExtendedConversations() == null) {
            throw new IOException("Can't read response");
        }

        return listResponse.getExtendedConversations();
    }

    public boolean deleteConversation(final Context context, final String sessionKey, final String conversationId) throws IOException {
        final Call<SuccessResponse> deleteConversationCall =  RetrofitManager.getWebclient(context)
                .create(ConversationsAPI.class)
                .delete(conversationId, sessionKey);

        // The result is the server's success flag, so false means the server answered without
        // reporting success; a missing body throws.
        final SuccessResponse deleteConversationBody = deleteConversationCall.execute().body();
        if (deleteConversationBody == null) {
            throw new IOException("Can't read response");
        }
        return deleteConversationBody.isSuccess();
    }
}
