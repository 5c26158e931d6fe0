/*
 * Stand-in for the Pendo SDK, which no registry serves: its string helper, which decodes bytes
 * written as UTF-8. No network.
 */
package sdk.pendo.io.utilities;

import java.nio.charset.StandardCharsets;

public final class StringUtils {
    private StringUtils() {
    }

    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
