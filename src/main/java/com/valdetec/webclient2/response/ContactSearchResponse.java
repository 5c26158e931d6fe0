/*
 * Successful response whose payload is a generic search result parameterised with contact search
 * results, reachable through getResponse and setResponse.
 */
package com.valdetec.webclient2.response;

public class ContactSearchResponse extends SuccessResponse{
    private GenericSearchResponse<ContactSearchResults> response;

    public GenericSearchResponse<ContactSearchResults> getResponse() {
        return response;
    }

    public void setResponse(GenericSearchResponse<ContactSearchResults> response) {
        this.response = response;
    }
}
