/*
 * Downloads hosted content bytes by path, optionally within a media group. It uses
 * RetrofitManager's attachments web client rather than the general one.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.HostedContentAPI;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class HostedContentController extends AbstractCloudController {
    public byte[] getContent(final Context context, final String mediaGroupName, final String path) throws IOException {
        final HostedContentAPI service = RetrofitManager
                .getWebclientForAttachments(context)
                .create(HostedContentAPI.class);
        Call<ResponseBody> getContentCall = null;
        // A null, empty or whitespace-only mediaGroupName selects the path-only request.
        if(!Strings.isEmptyOrWhitespace(mediaGroupName)) {
            getContentCall = service.get(path, mediaGroupName);
        }else{
            getContentCall = service.get(path);
        }

        byte[] bytes = null;

        // A missing body is thrown inside the try, so it is caught along with transport errors.
        // Both are logged to Logcat and Crashlytics, and the method returns null instead of
        // throwing.
        try {
            final Response<ResponseBody> contentResponse = getContentCall.execute();
            final ResponseBody contentBody = contentResponse.body();
            if (contentBody == null) {
                throw new IOException("Can't read response");
            }
            // bytes() reads the whole body into memory at once.
            bytes = contentBody.bytes();
        } catch (IOException e) {
            Log.e("HOSTED_CONTENT_API","Failed to get content");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getMessage());
        }

        return bytes;
    }
}
