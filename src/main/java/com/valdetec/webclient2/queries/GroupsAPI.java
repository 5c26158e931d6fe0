package com.valdetec.webclient2.queries;

import com.google.gson.JsonObject;
import com.valdetec.webclient2.dto.Group;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GroupsAPI {
    /**
     * Saves the group's name and whole member list; the body is
     * {"name":..,"members":[{"phoneNumber":..,"contactId":..}]}.
     */
    @POST("group/{groupId}/save")
    Call<Group> save(
            @Path("groupId") long groupId,
            @Query("session") String session,
            @Body JsonObject group
    );
}
