/*
 * Only the user key is mapped; any other top-level keys of the reply are not read.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.User;

/**
 * Payload of user/get, {"user":{..}}.
 */
public class UserGetResponse {
    private User user;

    public User getUser() {
        return user;
    }
}
