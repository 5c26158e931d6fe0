package com.valdetec.webclient2.dto;

/**
 * A live event on a conversation, e.g. {"event":"typing","data":{"conversationIds":[..],
 * "operatorIds":[..]}}.
 */
public class State {
    private String event;
    private StateData data;

    public String getEvent() {
        return event;
    }

    public StateData getData() {
        return data;
    }
}
