/*
 * Uploads image bytes as one multipart form part and returns the storage key from the server's
 * reply, using a blocking AttachmentAPI call.
 */
package com.valdetec.webclient2;

import android.content.Context;

import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.AttachmentAPI;
import com.valdetec.webclient2.response.ImageAttachResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class AttachmentController extends AbstractCloudController {
    public String uploadImage(final Context context, final String sessionKey, final String fileName, final byte[] data) throws IOException {
        // The bytes go in a form field named "image" and are labelled with content type image/jpeg
        // regardless of fileName. fileName is sent as the part's file name.
        final MultipartBody.Part part = MultipartBody.Part.createFormData("image", fileName, RequestBody.create(MediaType.parse("image/jpeg"), data));
        final Call<ImageAttachResponse> imageAttachResponseCall = RetrofitManager.getWebclient(context).create(AttachmentAPI.class).loadImage("text", sessionKey, part);

        final Response<ImageAttachResponse> imageAttachResponseResponse = imageAttachResponseCall.execute();
        // A non-2xx reply throws with its HTTP code and message. A 2xx reply with no body throws
        // separately, and only after both checks is the storage key of the first array entry read.
        if(!imageAttachResponseResponse.isSuccessful()){
            throw new IOException("Image attach respoonse failed: "+imageAttachResponseResponse.code()+", "+imageAttachResponseResponse.message());
        }

        if(imageAttachResponseResponse.body() == null){
            throw new IOException("Image attach response body is null");
        }

        return imageAttachResponseResponse.body().getResponse()[0].getStorageKey();
    }
}
