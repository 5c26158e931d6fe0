/*
 * A process-wide registry that maps message ids to file paths, created lazily by getInstance.
 * Callers register a path with addPathToMemory. Later they read the whole file back as a JPEGFile
 * of bytes and file name, look an id up by its path, and drop entries one at a time or all at
 * once. Removing entries only edits the map and never touches the files.
 */
package com.valdetec.texter.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
 * Keeps file paths in memory, keyed by message id, and loads the files on request
 */
public class JPEGFilesHelper {

    private static final String TAG = JPEGFilesHelper.class.getSimpleName();

    private static JPEGFilesHelper instance;
    private HashMap<Long, String> paths;

    public static JPEGFilesHelper getInstance() {
        if (instance == null) {
            synchronized (JPEGFilesHelper.class) {
                if (instance == null) {
                    instance = new JPEGFilesHelper();
                }
            }
        }

        return instance;
    }

    private JPEGFilesHelper() {
        paths = new HashMap<Long, String>();
    }

    public void addPathToMemory(long messageId, String path) {
        paths.put(messageId, path);
    }

    /**
     * Sizes the buffer from the file's current length and fills it with one read. Returns null,
     * after logging, when opening or reading fails.
     */
    public JPEGFile getJPEGFileFromMemory(long messageId) {
        File file = new File(paths.get(messageId));
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try {
            BufferedInputStream bufferedInputStream =
                    new BufferedInputStream(new FileInputStream(file));
            bufferedInputStream.read(bytes, 0, bytes.length);
            bufferedInputStream.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        return new JPEGFile(bytes, file.getName());
    }

    /**
     * A reverse lookup by linear scan. A null path or no match gives null. If two ids share a
     * path, the one returned depends on HashMap iteration order.
     */
    public Long getKey(String path) {
        if (path != null) {
            for (Map.Entry<Long, String> entry : paths.entrySet()) {
                if (entry.getValue().equals(path)) {
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    public String getPath(long messageId) {
        return paths.get(messageId);
    }

    public void releasePath(long messageId) {
        this.paths.remove(messageId);
    }

    public void clearCache() {
        paths.clear();
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the helper. It holds the
     * bytes array as given.
     */
    public class JPEGFile {

        private byte[] bytes;
        private String filename;

        public JPEGFile(byte[] bytes, String filename) {
            this.bytes = bytes;
            this.filename = filename;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public String getFilename() {
            return filename;
        }
    }
}
