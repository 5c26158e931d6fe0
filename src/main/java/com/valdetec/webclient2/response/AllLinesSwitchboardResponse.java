/*
 * Holds a successful response whose payload is a list of switchboard account data, adding only
 * that list to the inherited success flag.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.SwitchboardAccountData;

import java.util.List;

public class AllLinesSwitchboardResponse extends SuccessResponse {
    private List<SwitchboardAccountData> response;

    public List<SwitchboardAccountData> getResponse() {
        return response;
    }

    public void setResponse(List<SwitchboardAccountData> response) {
        this.response = response;
    }
}
