/*
 * Read-only result of a group message send, holding a fingerprint string, a numeric root and a
 * list of message tokens, with getters only.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.MessageToken;

import java.util.List;

public class GroupV1MessageSendResponse {

    private String fingerprint;
    private long root;
    private List<MessageToken> tokens;

    public String getFingerprint() {
        return fingerprint;
    }

    public long getRoot() {
        return root;
    }

    public List<MessageToken> getTokens() {
        return tokens;
    }
}
