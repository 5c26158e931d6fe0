package com.valdetec.framework.pubsub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the positional extras of an {@link EventData}. The typed getters return null
 * (or the given default) when an extra is missing or of another type; without an index they read
 * extra 0, except getExtra(EventData) and getList(Class, EventData), which read the whole payload.
 */
public class EventDataUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventDataUtil.class);

    public static Object getExtra(EventData data, int index) {
        if (data == null || index < 0 || index >= data.extras.length) {
            return null;
        }
        return data.extras[index];
    }

    /**
     * The only extra, or the extras array as published when there are several, so an array
     * passed as the varargs of publish comes back whole.
     */
    public static Object getExtra(EventData data) {
        if (data == null) {
            return null;
        }
        return data.extras.length == 1 ? data.extras[0] : data.extras;
    }

    public static <T> T getExtra(Class<T> clazz, EventData data, int index) {
        Object value = getExtra(data, index);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    public static <T> T getExtra(Class<T> clazz, EventData data) {
        return getExtra(clazz, data, 0);
    }

    public static void setExtra(EventData data, int index, Object value) {
        data.extras[index] = value;
    }

    public static String getString(EventData data, int index) {
        Object value = getExtra(data, index);
        return value == null ? null : value.toString();
    }

    public static String getString(EventData data) {
        return getString(data, 0);
    }

    public static Long getLong(EventData data, int index) {
        Object value = getExtra(data, index);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public static Long getLong(EventData data) {
        return getLong(data, 0);
    }

    public static int getInteger(EventData data, int index, int defaultValue) {
        Object value = getExtra(data, index);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static boolean getBoolean(EventData data, int index) {
        return Boolean.TRUE.equals(getExtra(data, index));
    }

    /**
     * A List or array extra as a list; a single value becomes a one-item list.
     */
    public static <T> List<T> getList(Class<T> clazz, EventData data, int index) {
        return typedList(clazz, EventDataUtil.<T>toList(getExtra(data, index)));
    }

    /**
     * All extras as a list, or the only extra as a list as getList(Class, EventData, int) reads it.
     */
    public static <T> List<T> getList(Class<T> clazz, EventData data) {
        return typedList(clazz, EventDataUtil.<T>toList(getExtra(data)));
    }

    /**
     * Publishes the results on "/success" + the agent's uri, e.g. "/success/delivery/send/gcm",
     * which subscribers of "/success/delivery/send" receive.
     */
    public static void succeed(Broker broker, String topic, EventData data, UriAgent agent, Object... results) {
        LOGGER.debug("Succeeded: " + topic);
        broker.publish("/success" + agent.getUri(), results);
    }

    /**
     * Publishes the results on "/failure" + the agent's uri; by convention the error comes last.
     */
    public static void fail(Broker broker, String topic, EventData data, UriAgent agent, Object... results) {
        LOGGER.debug("Failed: " + topic);
        broker.publish("/failure" + agent.getUri(), results);
    }

    private static <T> List<T> typedList(Class<T> clazz, List<T> list) {
        if (list != null) {
            for (Object item : list) {
                if (item != null && !clazz.isInstance(item)) {
                    return null;
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> toList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            return (List<T>) value;
        }
        if (value instanceof Object[]) {
            return (List<T>) Arrays.asList((Object[]) value);
        }
        return (List<T>) Collections.singletonList(value);
    }
}
