/*
 * Stream helpers for copying, reading whole streams into bytes or text, writing byte arrays to
 * files, deserializing bytes and closing without throwing. read and getString go through copy,
 * which closes both streams, so the caller's input stream is closed afterwards.
 */
package com.valdetec.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class which can be used to work with streams.
 */
public class StreamUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamUtil.class);

    /**
     * Closes the stream, if there is one, and logs a failure to close instead of throwing it.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LOGGER.error("Could not close stream", e);
        }
    }

    /**
     * Copies all the data from an InputStream to an OutputStream and closes both.
     */
    public static long copy(InputStream is, OutputStream os) throws IOException {
        // Data moves in chunks of at most 256 bytes; size adds up the counts actually read, giving
        // the total number of bytes copied.
        byte[] buffer = new byte[256];
        long size = 0;

        try {
            int bytesRead = -1;
            while (-1 != (bytesRead = is.read(buffer))) {
                size += bytesRead;
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        }
        finally {
            // Both streams are closed on success and on failure, so callers must not reuse them
            // afterwards.
            is.close();
            os.close();
        }

        return size;
    }


    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(new ByteArrayInputStream(data));
            return is.readObject();
        } finally {
            // is stays null when the ObjectInputStream constructor fails on a bad header, so this
            // check avoids a NullPointerException in finally.
            if (is != null) is.close();
        }
    }

    public static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamUtil.copy(inputStream, baos);

        // ByteArrayOutputStream keeps its data after copy closes it, so toByteArray still returns
        // everything that was read.
        return baos.toByteArray();
    }

    public static void saveByteArrayToFile(File file, byte[] data) throws IOException {
        BufferedOutputStream bos = null;
        try {
            // Null or empty data writes nothing, and the file is neither created nor truncated.
            if(data != null && data.length > 0) {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(data);
            }
        } finally {
            if(bos != null){
                try {
                    // The nested finally closes the stream even if flushing throws.
                    bos.flush();
                } finally {
                    bos.close();
                }
            }
        }
    }

    public static String getString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        // available() only sets the starting capacity; the buffer grows as copy writes more.
        ByteArrayOutputStream outputSt = new ByteArrayOutputStream(inputStream.available());

        copy(inputStream, outputSt);

        // The bytes are decoded with the platform default charset.
        return new String(outputSt.toByteArray());
    }




}
