package com.valdetec.framework.pubsub;

import java.util.List;

/**
 * The positional extras of one event. Read and write them through {@link EventDataUtil}.
 */
public class EventData {

    /**
     * Kept as handed to publish, so an array given as the varargs keeps its own type.
     */
    final Object[] extras;

    public EventData(List<?> extras) {
        this(extras == null ? new Object[0] : extras.toArray());
    }

    EventData(Object[] extras) {
        this.extras = extras == null ? new Object[0] : extras;
    }
}
