package com.valdetec.framework.pubsub;

import java.util.ArrayList;
import java.util.List;

public class UriUtil {

    /**
     * The scopes of a path, widest first: "/activity/Main" gives "/activity" and "/activity/Main".
     * Null or empty input gives an empty list.
     */
    public static List<String> parseIntoScopes(String uri) {
        List<String> scopes = new ArrayList<String>();
        if (uri == null) {
            return scopes;
        }

        StringBuilder scope = new StringBuilder();
        for (String segment : uri.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            scope.append('/').append(segment);
            scopes.add(scope.toString());
        }
        return scopes;
    }

    /**
     * True when the topic is the subscribed one or lies below it.
     */
    static boolean matches(String subscribed, String topic) {
        return topic.equals(subscribed) || topic.startsWith(subscribed + "/");
    }
}
