/*
 * Fetches image bytes by path, and FaceEco records by a single address or a collection of
 * addresses, through blocking FaceEcoAPI calls. Image loading never throws: a blank path, a
 * missing body or a transport error all give null, and errors go to Logcat and Crashlytics. The
 * name lookups instead throw IOException when the reply has no body.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.webclient2.dto.FaceEco;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.FaceEcoAPI;
import com.valdetec.webclient2.response.CloudResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import retrofit2.Call;

public class FaceEcoController extends AbstractCloudController {
    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = FaceEcoController.class.getSimpleName();

    public FaceEcoController() {
        super();
    }

    public byte[] getFaceEcoImage(final Context context, final String path){
        // Passing -1 selects the unresized request, where width and resize both reach the API as
        // null.
        return getFaceEcoImage(context, path, -1);
    }

    public byte[] getFaceEcoImage(final Context context, final String path, Integer width){
        if(path == null || path.isEmpty()){
            return null;
        }
        // the resize flag is only sent along with a positive width
        Boolean resize = null;
        // For example, width 200 gives width 200 and resize true, while null, 0 or -1 give null
        // for both.
        if(width != null && width > 0){
            resize = true;
        }else{
            width = null;
        }

        byte[] imageBytes = null;

        try {
            final FaceEcoAPI faceEcoAPIService = RetrofitManager
                .getWebclient(context)
                .create(FaceEcoAPI.class);
            final Call<CloudResponse<byte[]>> getFaceEcoImageCall = faceEcoAPIService.getFaceEcoImage(path, width, resize);

            // A missing body leaves imageBytes null; otherwise the bytes are taken from the
            // CloudResponse envelope.
            final CloudResponse<byte[]> getFaceEcoImageResponse = getFaceEcoImageCall.execute().body();
            if(getFaceEcoImageResponse != null){
                imageBytes = getFaceEcoImageResponse.getResponse();
            }
        }catch (IOException e){
            Log.e(TAG, "Failed to load face ecosystem image", e);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // The whole exception is recorded here, not just its message.
            crashlytics.recordException(e);
        }


        return imageBytes;
    }

    public Map<String, FaceEco> getFaceEcoName(final Context context, final Collection<String> addresses) throws Exception {
        final FaceEcoAPI faceEcoAPIService = RetrofitManager
                .getWebclient(context)
                .create(FaceEcoAPI.class);
        // All addresses go in one request, and the reply is a map from string keys to FaceEco
        // records.
        final Call<CloudResponse<Map<String, FaceEco>>> faceEcoListCall = faceEcoAPIService.getFaceEcoName(addresses);

        final CloudResponse<Map<String, FaceEco>> faceEcoListResponse = faceEcoListCall.execute().body();

        if(faceEcoListResponse == null){
            throw new IOException("Can't read response");
        }

        return faceEcoListResponse.getResponse();
    }

    /**
     * Single-address form of the lookup, using its own endpoint. A missing body throws, and
     * transport errors propagate.
     */
    public FaceEco getFaceEcoName(final Context context, final String address) throws IOException{
        final FaceEcoAPI faceEcoAPIService = RetrofitManager
                .getWebclient(context)
                .create(FaceEcoAPI.class);

        final Call<CloudResponse<FaceEco>> faceEcoCall = faceEcoAPIService.getSingleFaceEcoName(address);

        final CloudResponse<FaceEco> faceEcoResponse = faceEcoCall.execute().body();

        if(faceEcoResponse == null){
            throw new IOException("Can't read response");
        }

        return faceEcoResponse.getResponse();
    }
}
