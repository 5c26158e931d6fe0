/*
 * Looks up FaceEco names and images by mobile number, either one number per call or, through the
 * v2 name endpoint, many numbers at once with results keyed in a map.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.dto.FaceEco;
import com.valdetec.webclient2.response.CloudResponse;

import java.util.Collection;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FaceEcoAPI {
    @GET("face/name")
    Call<CloudResponse<FaceEco>> getSingleFaceEcoName(
            @Query("mobileNumber") String mobileNumber
    );

    /**
     * Retrofit repeats mobileNumbers once per element, so two numbers a and b give
     * mobileNumbers=a&mobileNumbers=b.
     */
    @GET("face/v2/name")
    Call<CloudResponse<Map<String, FaceEco>>> getFaceEcoName(
            @Query("mobileNumbers") Collection<String> ids
    );

    /**
     * A null size or thumbnail is left out of the query.
     */
    @GET("face/image")
    Call<CloudResponse<byte[]>> getFaceEcoImage(
            @Query("mobileNumber") String mobileNumber,
            @Query("size") Integer sizePixels,
            @Query("thumbnail") Boolean thumbnail
    );
}
