package com.valdetec.webclient2.dto;

import java.util.List;

/**
 * Reply to messaging/schedule/query; tasks is null when the server sent none.
 */
public class ScheduledMessageResponse {
    private List<ScheduledMessage> tasks;

    public List<ScheduledMessage> getTasks() {
        return tasks;
    }
}
