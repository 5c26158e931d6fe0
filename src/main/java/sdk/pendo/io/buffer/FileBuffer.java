package sdk.pendo.io.buffer;

import android.os.Handler;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import sdk.pendo.io.Pendo;
import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.utilities.FileUtils;
import sdk.pendo.io.utilities.StringUtils;

/**
 * Entries are separated by the "}|{" delimiter, and count is kept equal to the number of
 * delimiters in the file.
 */
class FileBuffer {
    private int count;
    private int committed;
    private int intervalSeconds;
    private int threshold;
    private float limit;
    private float ratio;
    private long readOffset;
    private File bufferFile;
    private Handler handler = new Handler();
    private FlushListener listener;
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // While the buffer has events, this run does not re-arm itself; the next timer is
            // posted by commit's finally block.
            if (count > 0) {
                listener.onFlush();
            } else {
                scheduleFlush();
            }
        }
    };

    interface FlushListener {
        void onFlush();
    }

    /**
     * Constructs the FileBuffer
     * @param name name of the buffer file
     * @param intervalSeconds the interval in seconds in which to flush the buffer
     * @param threshold max number of events that can exist in this buffer before flushing
     * @param limit max size in bytes for buffer file to contain before being trimmed
     * @param ratio ratio of limit size to trim the file to
     * @param listener the listener being notified when the time has come to flush the buffer
     */
    FileBuffer(String name, int intervalSeconds, int threshold, float limit, float ratio,
               FlushListener listener) {
        this.intervalSeconds = intervalSeconds;
        this.threshold = threshold;
        this.listener = listener;
        this.limit = limit;
        this.ratio = ratio;

        try {
            // If the file cannot be obtained, bufferFile stays null and every later file operation
            // logs and does nothing.
            bufferFile = FileUtils.getFile(Pendo.getApplicationContext(), name);
            if (bufferFile.length() > 0) {
                // Events left in the file from before are counted again so that a threshold flush
                // can fire for them.
                count = countEntries();
            }
            scheduleFlush();
        } catch (IOException e) {
            InsertLogger.e(e, e.getMessage());
            bufferFile = null;
        } catch (Exception e) {
            InsertLogger.e(e, e.getMessage());
        }
    }

    private RandomAccessFile openFile(String mode) throws FileNotFoundException {
        return bufferFile == null ? null : new RandomAccessFile(bufferFile.getPath(), mode);
    }

    /**
     * Safely close any Closeable that implements it
     * @param closeable any class which implements Closeable
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Read the buffer file starting from a given offset
     * @param offset number of bytes from the beginning of the file where to read from until
     *               the end of the file
     * @return the string contents of the file from a given offset to the end
     */
    private String readFrom(long offset) {
        RandomAccessFile raf = null;
        try {
            raf = openFile("r");

            // An offset past the end of the file gives a negative array size, which is caught
            // below and yields "".
            if (raf != null && offset >= 0) {
                byte[] contents = new byte[(int) (raf.length() - offset)];
                raf.seek(offset);
                raf.readFully(contents);

                // Only track read offset when reading entire file
                if (offset == 0) {
                    readOffset = raf.getFilePointer();
                }

                return StringUtils.fromBytes(contents);
            } else {
                InsertLogger.d("Could not read from file because buffer file is null due to an " +
                        "IOException.");
            }
        } catch (Exception e) {
            InsertLogger.e(e, e.getMessage());
        } finally {
            closeQuietly(raf);
        }
        return "";
    }

    /**
     * Append bytes to the end of the file
     * @param bytes an array of bytes to append
     */
    private boolean appendBytes(byte[] bytes) {
        FileOutputStream fileOutputStream = null;
        try {
            if (bufferFile != null) {
                fileOutputStream = new FileOutputStream(bufferFile.getPath(), true);
                fileOutputStream.write(bytes);
                return true;
            } else {
                InsertLogger.d("Could not write to file because of an IOException causing buffer " +
                        "file to be null.");
            }
        } catch (Exception e) {
            InsertLogger.e(e, e.getMessage());
        } finally {
            closeQuietly(fileOutputStream);
        }
        return false;
    }

    /**
     * Schedules a flush for the current counter
     */
    private void scheduleFlush() {
        // The delay is in milliseconds, so 30 seconds becomes 30000 ms.
        handler.postDelayed(flushTask, intervalSeconds * 1000);
    }

    /**
     * Returns the number of entries in the buffer file
     * @return number of entries
     */
    private int countEntries() {
        String[] parts = splitEntries();
        // Java's split keeps a leading empty part, so content holding 3 delimiters splits into 4
        // parts and counts 3.
        return parts.length - 1;
    }

    /**
     * Returns an array representing the entries contained in logging file
     * @return an array of entries as strings
     */
    private String[] splitEntries() {
        return readFrom(0).split("\\}\\|\\{");
    }

    /**
     * Clears the current buffer file
     */
    private void clearFile() {
        RandomAccessFile raf = null;
        try {
            raf = openFile("rwd");
            if (raf != null) {
                raf.setLength(0);
            } else {
                InsertLogger.d("Could not clear buffer file due to an IOException and it being null.");
            }
        } catch (Exception e) {
            InsertLogger.e(e, e.getMessage());
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * Cancels the current flush call for the current counter
     */
    void cancelFlush() {
        handler.removeCallbacks(flushTask);
    }

    /**
     * Configures the instance with flushing configuration values
     * @param secondsInterval the interval in seconds in which to flush the buffer
     * @param max max number of events that can exist in this buffer before flushing
     * @param limitInKb max size in bytes for buffer file to contain before being trimmed
     */
    void configure(int secondsInterval, int max, float limitInKb) {
        // These take effect on the next scheduled flush; a flush that is already pending keeps its
        // old delay.
        intervalSeconds = secondsInterval;
        threshold = max;
        limit = limitInKb;
    }

    /**
     * Add a string to the end of a buffer and count if it succeeded
     * @param entry string entry to add to buffer
     * @param cnt the count of the entries being added
     */
    void add(String entry, int cnt){
        if (!entry.isEmpty()) {
            if (!appendBytes(entry.getBytes(Charset.forName("UTF-8")))) {
                // A failed write adds nothing to count, so count stays equal to what is actually
                // in the file.
                cnt = 0;
            }
            count += cnt;
            // No threshold flush starts while a snapshot is waiting for commit; removing the timer
            // first stops a second run from the pending post.
            if (count >= threshold && committed == 0) {
                handler.removeCallbacks(flushTask);
                flushTask.run();
            }
        }
    }

    /**
     * Returns the contents of the buffer file as delimited string
     * @return entry string containing all events in the buffer file
     */
    String snapshot() {
        String entry = readFrom(0);
        // Everything counted so far is treated as read, even events that arrive before commit.
        committed = count;
        return entry;
    }

    /**
     * Get number of events in buffer that were read
     * @return the number of events which were read
     */
    int getCommitted() {
        return committed;
    }

    /**
     * Get number of events in buffer
     * @return the number of events in the buffer
     */
    int getCount() {
        return count;
    }

    /**
     * Removes the contents read by the last snapshot from the file buffer while keeping the
     * remaining contents that were appended after last snapshot.
     */
    synchronized void commit() {
        try {
            // If the length still equals readOffset, nothing was appended since the snapshot, so
            // the whole file can be cleared.
            if (bufferFile != null && readOffset == bufferFile.length() && bufferFile.length() != 0) {
                clearFile();
            } else if (readOffset > 0) {
                // Bytes appended after the snapshot are kept by reading them, clearing the file
                // and writing them back.
                String entries = readFrom(readOffset);

                clearFile();
                if (!entries.isEmpty()) {
                    appendBytes(entries.getBytes(Charset.forName("UTF-8")));
                }
            }
            count -= committed;
            readOffset = 0;
            committed = 0;
        } catch (Exception e) {
            InsertLogger.e(e, e.getMessage());
        } finally {
            scheduleFlush();
        }
    }

    /**
     * Remove the oldest entries when the size limit of the buffer file is exceeded
     */
    void trim() {
        // A limit of -1 turns trimming off.
        if (bufferFile != null && limit != -1 && bufferFile.length() > limit) {
            StringBuilder entries = new StringBuilder();
            // For a 1200-byte file with limit 1000 and ratio 0.5, at least 700 bytes are dropped
            // from the front.
            float expectedLength = bufferFile.length() - (limit * ratio);
            float removedLength = 0;
            int entryCount = 0;
            // skip the n amount of entries
            for (String entry : splitEntries()) {
                if (removedLength < expectedLength) {
                    // The 3 extra bytes account for the "}|{" delimiter that goes with each entry.
                    removedLength += entry.getBytes(Charset.forName("UTF-8")).length + 3;
                    entryCount++;
                } else {
                    entries.append("}|{").append(entry);
                }
            }

            // The +1 is for the leading split part, which is not counted as an entry.
            count = count - entryCount + 1;
            committed = Math.max(0, committed - (entryCount - 1));
            // readOffset is shifted by the bytes removed, so a pending commit still keeps only
            // entries appended after its snapshot.
            readOffset = readOffset > removedLength ? (long) (readOffset - removedLength + 3) : 0;
            // clear current content and re-apply the missing entries
            clearFile();
            if (count > 0) {
                appendBytes(entries.toString().getBytes(Charset.forName("UTF-8")));
            }
        }
    }
}
