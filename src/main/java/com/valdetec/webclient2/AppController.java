/*
 * Reads app-level data for a session, namely the capability set and a compliance message, each
 * through a blocking AppAPI call built from RetrofitManager. Both methods turn a missing reply
 * body into an IOException, and transport errors propagate unchanged.
 */
package com.valdetec.webclient2;

import android.content.Context;

import com.valdetec.webclient2.dto.capabilities.Capabilities;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.AppAPI;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.ComplianceMessageResponse;

import java.io.IOException;

import retrofit2.Call;

public class AppController extends AbstractCloudController {
    /**
     * Unwraps the CloudResponse envelope and returns the Capabilities inside it.
     */
    public Capabilities listCapabilities(final Context context, final String sessionKey) throws IOException {
        final Call<CloudResponse<Capabilities>> listCapabilitiesCall = RetrofitManager.getWebclient(context).create(AppAPI.class).listCapabilities(sessionKey);
        CloudResponse<Capabilities> listCapabilitiesResponse = listCapabilitiesCall.execute().body();

        if(listCapabilitiesResponse == null){
            throw new IOException("Can't read response");
        }

        return listCapabilitiesResponse.getResponse();
    }

    public String getComplianceMessage(final Context context, final String sessionKey) throws IOException {
        // The fixed arguments "compliance" and "mobile" go with every call, so only the session
        // key varies. Unlike listCapabilities, the reply type holds the message itself rather than
        // a CloudResponse envelope.
        final Call<ComplianceMessageResponse> complianceMessageCall = RetrofitManager.getWebclient(context)
                .create(AppAPI.class)
                .getComplianceMessage(sessionKey, "compliance", "mobile");

        ComplianceMessageResponse listCapabilitiesResponse = complianceMessageCall.execute().body();

        if(listCapabilitiesResponse == null){
            throw new IOException("Can't read response");
        }

        return listCapabilitiesResponse.getMessage();
    }
}
