/*
 * Reads line data for a session with blocking calls built from RetrofitManager: the operator's
 * lines and default line through OperatorAPI, and unread counts and the switchboard line list
 * through SwitchBoardAPI. Failure handling differs by method. getDefaultLine throws when the reply
 * is missing or unsuccessful. getSelfExcludedLineUnreadCount turns transport errors into null. The
 * others return null for a missing or unsuccessful reply and let transport errors propagate as
 * IOException.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.dto.Line;
import com.valdetec.webclient2.dto.LineUnreadData;
import com.valdetec.webclient2.dto.SwitchboardAccountData;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.OperatorAPI;
import com.valdetec.webclient2.queries.SwitchBoardAPI;
import com.valdetec.webclient2.response.AllLinesSwitchboardResponse;
import com.valdetec.webclient2.response.AllLinesUnreadCountResponse;
import com.valdetec.webclient2.response.CloudResponse;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LinesController extends AbstractCloudController {
    /**
     * lineId is passed to the API as given. The list is returned only when the reply has a body
     * with its success flag set.
     */
    public List<Line> getLines(final Context context, final String sessionKey, final Long lineId) throws IOException {
        final Call<CloudResponse<List<Line>>> getLinesCall = RetrofitManager
                .getWebclient(context)
                .create(OperatorAPI.class)
                .getLines(sessionKey, lineId);

        final Response<CloudResponse<List<Line>>> getLinesResponse = getLinesCall.execute();
        if (getLinesResponse != null && getLinesResponse.body() != null && getLinesResponse.body().isSuccess()) {
            return getLinesResponse.body().getResponse();
        } else {
            return null;
        }
    }

    public Long getDefaultLine(final Context context, final String sessionKey) throws IOException {
        final OperatorAPI operatorAPIService = RetrofitManager.getWebclient(context).create(OperatorAPI.class);
        final Call<CloudResponse<Long>> getDefaultCall = operatorAPIService.getDefaultLine(sessionKey);

        final Response<CloudResponse<Long>> defaultLineResponse = getDefaultCall.execute();
        // Unlike getLines, a missing or unsuccessful reply throws here, so a returned value always
        // comes from a successful reply.
        if (defaultLineResponse == null || defaultLineResponse.body() == null || !defaultLineResponse.body().isSuccess()) {
            throw new IOException("Can't parse line");
        }

        return defaultLineResponse.body().getResponse();
    }

    public Integer getSelfExcludedLineUnreadCount(final Context context, final String sessionKey) throws IOException {
        final SwitchBoardAPI switchboardAPI = RetrofitManager
                .getWebclient(context)
                .create(SwitchBoardAPI.class);
        // Passes true as the second argument, whereas getAllLinesUnreadCount passes false for both
        // of its flags.
        Call<CloudResponse<Integer>> unreadCommand = switchboardAPI.getLineUnreadCount(sessionKey, true);

        CloudResponse<Integer> unreadCountResponse = null;

        // Only the network call is guarded. A transport failure is logged to Logcat and
        // Crashlytics and returns null, so callers see null rather than that exception.
        try {
            unreadCountResponse = unreadCommand.execute().body();
        } catch (IOException e) {
            Log.e("GET_SELF_EXCLUDED_LINE_UNREAD_COUNT", "Failed to get self excluded line unread count");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getMessage());
            return null;
        }

        // null also covers a missing body or an unsuccessful reply, so callers cannot tell those
        // cases apart from a network failure.
        if (unreadCountResponse != null && unreadCountResponse.isSuccess()) {
            return unreadCountResponse.getResponse();
        } else {
            return null;
        }
    }
    public List<LineUnreadData> getAllLinesUnreadCount(final Context context, final String sessionKey) throws IOException {
        final SwitchBoardAPI switchboardAPI = RetrofitManager
                .getWebclient(context)
                .create(SwitchBoardAPI.class);
        // Both flags are sent as false, and the result is the list of per-line unread data inside
        // the reply.
        Call<AllLinesUnreadCountResponse> allUnreadCall = switchboardAPI.getAllLinesUnreadCount(sessionKey, false, false);

        AllLinesUnreadCountResponse unreadCountResponse = allUnreadCall.execute().body();

        if (unreadCountResponse != null && unreadCountResponse.isSuccess()) {
            return unreadCountResponse.getResponse();
        } else {
            return null;
        }
    }

    public List<SwitchboardAccountData> getAllSwitchboardLines(final Context context, final String sessionKey) throws IOException {
        final SwitchBoardAPI switchboardAPI = RetrofitManager
                .getWebclient(context)
                .create(SwitchBoardAPI.class);
        final Call<AllLinesSwitchboardResponse> allLinesCall = switchboardAPI.getAllLines(sessionKey);
        final Response<AllLinesSwitchboardResponse> allLinesSwitchboardResponse = allLinesCall.execute();
        // Same null-on-failure rule as getLines; transport errors propagate.
        if (allLinesSwitchboardResponse != null && allLinesSwitchboardResponse.body() != null && allLinesSwitchboardResponse.body().isSuccess()) {
            return allLinesSwitchboardResponse.body().getResponse();
        } else {
            return null;
        }
    }
}
