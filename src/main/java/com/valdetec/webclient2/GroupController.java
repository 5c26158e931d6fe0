/*
 * Saves a group by posting a JSON body for the given group id through a blocking GroupsAPI call.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.valdetec.webclient2.dto.Group;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.GroupsAPI;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class GroupController extends AbstractCloudController {
    public Group saveGroup(final Context context, final String sessionKey, final long groupId, final JsonObject postBody){
        try {
            final GroupsAPI service = RetrofitManager
                    .getWebclient(context)
                    .create(GroupsAPI.class);
            final Call<Group> saveGroupCall = service.save(groupId, sessionKey, postBody);
            Response<Group> response = saveGroupCall.execute();
            // The body is returned without any success check, so a non-2xx reply gives null, just
            // as a transport failure does after being logged.
            return response.body();
        } catch (IOException e) {
            Log.e("GROUP_API","Failed to save group");
            return null;
        }
    }
}
