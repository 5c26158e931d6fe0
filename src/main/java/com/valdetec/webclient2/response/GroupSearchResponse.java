/*
 * Successful response whose payload is a generic search result parameterised with group search
 * results, the same shape as the contact search response.
 */
package com.valdetec.webclient2.response;

public class GroupSearchResponse extends SuccessResponse {
    private GenericSearchResponse<GroupSearchResults> response;

    public GenericSearchResponse<GroupSearchResults> getResponse() {
        return response;
    }

    public void setResponse(GenericSearchResponse<GroupSearchResults> response) {
        this.response = response;
    }
}
