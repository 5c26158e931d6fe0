/*
 * Reads switchboard accounts: the total unread count, the account list, and per-account unread
 * counts, each keyed by a session query parameter. Every path starts with a slash, so each
 * resolves against the host root rather than the base URL path.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.response.AllLinesSwitchboardResponse;
import com.valdetec.webclient2.response.AllLinesUnreadCountResponse;
import com.valdetec.webclient2.response.CloudResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SwitchBoardAPI {
    /**
     * A null excludeMe is omitted, and the same holds for verbose in the per-account count below.
     */
    @GET("/switchboard/accounts/totalUnreadCount")
    Call<CloudResponse<Integer>> getLineUnreadCount(
            @Query("session") String session,
            @Query("excludeCurrentUserId") Boolean excludeMe
    );

    @GET("/switchboard/accounts/list")
    Call<AllLinesSwitchboardResponse> getAllLines(
            @Query("session") String session
    );

    @GET("/switchboard/accounts/unreadCount")
    Call<AllLinesUnreadCountResponse> getAllLinesUnreadCount(
            @Query("session") String session,
            @Query("excludeCurrentUserId") Boolean excludeMe,
            @Query("verbose") Boolean verbose
    );
}
