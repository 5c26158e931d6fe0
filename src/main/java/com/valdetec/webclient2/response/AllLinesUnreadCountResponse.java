/*
 * Pairs the inherited success flag with a list of per-line unread data, read and written through
 * the plain accessors below.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.LineUnreadData;

import java.util.List;

public class AllLinesUnreadCountResponse extends SuccessResponse{
    private List<LineUnreadData> response;

    public List<LineUnreadData> getResponse() {
        return response;
    }

    public void setResponse(List<LineUnreadData> response) {
        this.response = response;
    }
}
