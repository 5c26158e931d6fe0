/*
 * Stand-in for the Pendo SDK, which no registry serves: its file helper, which gives a file of the
 * app's private files directory. No network.
 */
package sdk.pendo.io.utilities;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The file is created empty when it does not exist yet.
     */
    public static File getFile(Context context, String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Could not create file " + file.getPath());
        }
        return file;
    }
}
