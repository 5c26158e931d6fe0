/*
 * Fetches operators and switches typing indicators through OperatorAPI using blocking calls. Each
 * method returns the inner value only when a body arrives and its success flag is set; otherwise
 * it returns null or false. Although each method declares IOException, I/O failures are logged
 * under OPERATOR_API and turned into null or false. get also catches every other Exception.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.valdetec.webclient2.dto.Operator;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.OperatorAPI;
import com.valdetec.webclient2.response.CloudResponse;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;

public class OperatorController extends AbstractCloudController {
    /**
     * Unlike the other methods, this call sends only the operator id and no session key.
     */
    public Operator get(Context context, String operatorId) throws IOException {
        try {
            final OperatorAPI operatorAPI = RetrofitManager.getWebclient(context).create(OperatorAPI.class);

            Call<CloudResponse<Operator>> call = operatorAPI.getOperator(operatorId);
            CloudResponse<Operator> cloudResponse = call.execute().body();
            if (cloudResponse != null && cloudResponse.isSuccess()) {
                return cloudResponse.getResponse();
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("OPERATOR_API","Failed to get operator");
            return null;
        }
    }
    /**
     * Null covers all three failures: an I/O error, no body, or success false. A successful reply
     * can still carry an empty list.
     */
    public List<Operator> list(Context context, String sessionKey) throws IOException {
        try {
            final OperatorAPI operatorAPI = RetrofitManager.getWebclient(context).create(OperatorAPI.class);

            Call<CloudResponse<List<Operator>>> call = operatorAPI.getOperatorList(sessionKey);
            CloudResponse<List<Operator>> cloudResponse = call.execute().body();
            if (cloudResponse != null && cloudResponse.isSuccess()) {
                return cloudResponse.getResponse();
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e("OPERATOR_API","Failed to get operator list ");
        }
        return null;
    }

    /**
     * Returns true only when a body arrived with success set. Otherwise it returns false,
     * including after an I/O error.
     */
    public boolean startTyping(Context context, String sessionKey, long groupId) throws IOException {
        try {
            final OperatorAPI operatorAPI = RetrofitManager.getWebclient(context).create(OperatorAPI.class);

            Call<CloudResponse> call = operatorAPI.startTyping(sessionKey, groupId);
            CloudResponse cloudResponse = call.execute().body();
            return cloudResponse != null && cloudResponse.isSuccess();
        } catch (IOException e) {
            Log.e("OPERATOR_API","Failed to start typing");
            return false;
        }
    }

    /**
     * This is the counterpart of startTyping for the same groupId, and it gives the same true or
     * false outcomes.
     */
    public boolean stopTyping(Context context, String sessionKey, long groupId) throws IOException {
        try {
            final OperatorAPI operatorAPI = RetrofitManager.getWebclient(context).create(OperatorAPI.class);

            Call<CloudResponse> call = operatorAPI.stopTyping(sessionKey, groupId);
            CloudResponse cloudResponse = call.execute().body();
            return cloudResponse != null && cloudResponse.isSuccess();
        } catch (IOException e) {
            Log.e("OPERATOR_API","Failed to stop typing");
            return false;
        }
    }
}
