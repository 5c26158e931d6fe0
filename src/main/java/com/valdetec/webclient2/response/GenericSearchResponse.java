package com.valdetec.webclient2.response;

/**
 * Payload of the v2/search endpoints, {"results":{..}}.
 */
public class GenericSearchResponse<T> {
    private T results;

    public T getResults() {
        return results;
    }
}
