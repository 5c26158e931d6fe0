/*
 * Uploads one image as a single multipart part to the verbose hosted-content save endpoint, with
 * the response type and session carried as query parameters and the reply parsed into
 * ImageAttachResponse.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.response.ImageAttachResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface AttachmentAPI {

    @POST("hostedContent/save/verbose")
    @Multipart
    Call<ImageAttachResponse> loadImage(
            @Query("responseType") String responseType,
            @Query("session") String session,
            @Part MultipartBody.Part imageData
    );
}
