/*
 * Stores byte arrays in a root directory, one file per key, named by the key's string form after
 * rewriting "+". A running byte total and a set of tracked files ordered by modification time are
 * shared with a background cleaner. When maxSize is positive, the cleaner deletes the oldest files
 * until the total fits, then waits until put or setMaxSize wakes it. get deletes a file older than
 * expiresTimeout and reports it missing. Separate monitors guard file contents, the size total,
 * the sorted set and the cleaner's wakeup.
 */
package com.valdetec.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A disk cache that uses a number of files to store key-value pairs. This cache is limited by file size and uses an LRU
 * cleaning operation.
 * 
 *
 * 
 * @param <TKey> The key type; its string value is used as the file name.
 */
public final class DiskCache<TKey> implements IterableCache<TKey, byte[]> {

  private static final Logger logger = LoggerFactory.getLogger(DiskCache.class);
  /**
   * Files sorted newest first by last modification, so the cleaner removes the last (oldest) file.
   * Files of the same time are told apart by path, or the set would keep only one of them.
   */
  private final TreeSet<File> sortedFiles = new TreeSet<File>(new Comparator<File>() {
    @Override
    public int compare(File o1, File o2) {
      long first = o1.lastModified();
      long second = o2.lastModified();
      return second > first ? 1 : (second < first ? -1 : o1.compareTo(o2));
    }
  });
  /**
   * The monitor the cleaner waits on; put and setMaxSize notify it.
   */
  private final Object cleanerWatch = new Object();
  /**
   * Guards reading, writing and deleting cache files, so a read never sees a file being rewritten.
   */
  private final Object fileLock = new Object();
  /**
   * A background watchdog keeps track of the current size, so we don't need to create a new class to bring this down
   * manually.
   */
  private final Object sizeLock = new Object();
  /**
   * Byte limit for the tracked total. If it is zero or negative at construction, no cleaner thread
   * starts, and a later setMaxSize does not start one.
   */
  private long maxSize;
  /**
   * Seeded from the lengths of the files already present, then adjusted by put, delete, expired
   * reads and the cleaner.
   */
  private long currentSize;
  private final File root;
  /**
   * how to long keep data valid in cache
   */
  private long expiresTimeout;
  /**
   * Set when a file was added, so the cleaner runs again instead of waiting on {@link #cleanerWatch}.
   */
  private boolean hasAdded;

  /**
   * expires is compared with a file's age in milliseconds, from System.currentTimeMillis minus
   * lastModified.
   */
  public DiskCache(File root, final long maxSize, long expires) {
    this.maxSize = maxSize;
    this.root = root;
    this.expiresTimeout = expires;

    if (!root.exists()) {
      root.mkdirs();
    } else if (!root.isDirectory()) {
      // A plain file at the root path is removed and replaced by a directory.
      root.delete();
      root.mkdirs();
    }

    // Files left from earlier runs are counted and tracked, so the size limit applies to them too.
    // listFiles returns null on an I/O error, which the check below skips.
    File[] files = root.listFiles();

    if (files != null) {
      for (File file : files) {
        this.currentSize += file.length();
        this.sortedFiles.add(file);
      }
    }

    if (this.maxSize > 0l) {
      Thread thread = new Thread() {
        @Override
        public void run() {
          try {
            while (true) {
              // Works on a local copy of the size, so sizeLock is not held while files are
              // deleted.
              long localSize;

              synchronized (DiskCache.this.sizeLock) {
                localSize = DiskCache.this.currentSize;
              }

              // Example: maxSize 1000, total 1300, oldest files of 200 and 150 bytes. After the
              // first deletion the total is 1100, still too large. After the second it is 950 and
              // the loop stops.
              while (localSize > DiskCache.this.maxSize) {
                File file;
                synchronized (DiskCache.this.sortedFiles) {
                  if (DiskCache.this.sortedFiles.size() == 0) {
                    break;
                  }

                  // Under the comparator, a file modified at time 100 sorts after one modified at
                  // time 200, so last() yields the oldest file.
                  file = DiskCache.this.sortedFiles.last();
                  DiskCache.this.sortedFiles.remove(file);
                }

                // The length is read before deletion, because a deleted file reports length 0.
                long length = file.length();

                synchronized (DiskCache.this.fileLock) {
                  if (file.exists()) {
                    file.delete();
                  }
                }

                synchronized (DiskCache.this.sizeLock) {
                  DiskCache.this.currentSize -= length;
                  localSize -= length;
                }
              }

              synchronized (DiskCache.this.cleanerWatch) {
                // A put made while the cleaner was busy set hasAdded, so the loop runs again at
                // once instead of waiting for a notify that has already happened.
                if (!hasAdded) {
                  try {
                    DiskCache.this.cleanerWatch.wait();
                  } catch (InterruptedException e) {
                    logger.error("ERROR:", e);
                  }
                }
                hasAdded = false;
              }
            }
          } catch (Exception ex) {
            logger.error("ERROR:", ex);
          }
        }
      };
      // As a daemon the cleaner does not keep the JVM alive, and minimum priority keeps it behind
      // normal work.
      thread.setDaemon(true);
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
  }

  public void setMaxSize(long maxSize) {
    this.maxSize = maxSize;
    synchronized (cleanerWatch) {
      // Wakes a waiting cleaner so a lowered limit is applied without waiting for the next put.
      cleanerWatch.notify();
    }
  }

  public long getMaxSize() {
    return this.maxSize;
  }

  public void setExpiresTimeout(long expiresTimeout) {
    this.expiresTimeout = expiresTimeout;
  }

  public long getExpiresTimeout() {
    return expiresTimeout;
  }

  @Override
  public void clear() {
    synchronized (this.sizeLock) {
      // The total is reset to zero, and only files in the tracked set are deleted.
      this.currentSize = 0;
    }

    synchronized (this.sortedFiles) {
      for (File file : this.sortedFiles) {
        file.delete();
      }

      this.sortedFiles.clear();
    }
  }

  private final String getFileNameForKey(TKey imageUri) {
    // For example, keys "a+b" and "a%2Bb" both become the file name "aplusb".
    return String.valueOf(imageUri).replace("+", "plus").replace("%2B", "plus");
  }

  private final File buildCachedImagePath(String cachedFileName) {
    if (this.root == null) {
      return null;
    }

    return buildCachedImagePath(this.root, cachedFileName);
  }

  private static final File buildCachedImagePath(File cachedImageDirectory, String cachedFileName) {
    return new File(cachedImageDirectory, cachedFileName);
  }

  @Override
  public byte[] get(TKey key) {
    try {
      File cachedFile = buildCachedImagePath(getFileNameForKey(key));
      // For a missing file lastModified returns 0, so age is large; it is only acted on in the
      // branch below.
      long age = System.currentTimeMillis() - cachedFile.lastModified();
      byte[] image;
      // A timeout of zero or less turns off expiry for reads. With 60000, a file written 30000 ms
      // ago is read.
      if (cachedFile.exists() && (this.expiresTimeout <= 0 || age < this.expiresTimeout)) {
        try {
          int currentPos = 0;
          synchronized (this.fileLock) {
            if (cachedFile.exists()) {
              // Sized under the lock, since put may have rewritten the file after the check above.
              int length;
              // The length is capped at Integer.MAX_VALUE so it fits one array.
              if (cachedFile.length() > Integer.MAX_VALUE) {
                logger.error("BIG PROBLEM FILE IS HUGE SHOULDN'T EVER BE THIS BIG");
                length = Integer.MAX_VALUE;
              } else {
                length = (int)cachedFile.length();
              }

              image = new byte[length];
              InputStream input = new FileInputStream(cachedFile);
              synchronized (this.sortedFiles) {
                // Keep this file tracked for the cleaner.
                this.sortedFiles.add(cachedFile);
              }
              try {
                do {
                  // read may return fewer bytes than asked, so reading continues from currentPos
                  // until the array is full or read returns -1.
                  int read = input.read(image, currentPos, length - currentPos);
                  if (read < 0) {
                    break;
                  }
                  currentPos += read;
                } while (currentPos < length);
              } finally {
                input.close();
              }
            } else {
              // Deleted by the cleaner or delete after the check above.
              return null;
            }
          }
        } catch (FileNotFoundException e) {
          logger.error("ERROR:", e);
          return null;
        }
      } else {
        // Example: timeout 60000 and a file last modified 90000 ms ago. Its length is taken off
        // the total, it is untracked and deleted, and null is returned.
        if (this.expiresTimeout >= 0 && age > this.expiresTimeout) {
          synchronized (this.sizeLock) {
            this.currentSize -= cachedFile.length();
          }

          synchronized (this.sortedFiles) {
            this.sortedFiles.remove(cachedFile);
          }

          cachedFile.delete();
        }

        return null;
      }

      return image;
    } catch (IOException ex) {
      logger.error("ERROR:", ex);
    }

    return null;
  }

  @Override
  public void put(TKey key, byte[] data) {
    try {
      File cachedFile = buildCachedImagePath(getFileNameForKey(key));
      long oldLength = 0;
      synchronized (this.fileLock) {
        if (cachedFile.exists()) {
          // The old length is kept so the total changes only by the difference.
          oldLength = cachedFile.length();
          cachedFile.delete();
        }
        FileOutputStream stream = new FileOutputStream(cachedFile, false);
        try {
          stream.write(data);
          stream.flush();
        } finally {
          stream.close();
        }
      }

      synchronized (this.sizeLock) {
        // Counted as the number of bytes written, less the length of any file it replaced. Null
        // data throws NullPointerException, which this catch does not handle.
        this.currentSize += data.length - oldLength;
      }

      synchronized (this.sortedFiles) {
        this.sortedFiles.add(cachedFile);
      }

      synchronized (this.cleanerWatch) {
        // The flag is set before notify so the cleaner also sees this put if it is not waiting at
        // that moment.
        this.hasAdded = true;
        this.cleanerWatch.notify();
      }
    } catch (IOException ex) {
      logger.error("Fatal error writting to cache.", ex);
    }
  }

  @Override
  public boolean exists(TKey key) {
    // Checks only that the file is present, ignoring expiry, so this can be true while get returns
    // null.
    return buildCachedImagePath(getFileNameForKey(key)).exists();
  }

  @Override
  public void delete(TKey key) {
    File cachedFile = buildCachedImagePath(getFileNameForKey(key));
    boolean tracked;
    synchronized (this.sortedFiles) {
      tracked = this.sortedFiles.remove(cachedFile);
    }
    long length = 0;
    synchronized (this.fileLock) {
      if (cachedFile.exists()) {
        length = cachedFile.length();
        cachedFile.delete();
      }
    }
    // Only a file the set was tracking is taken off the total. Deleting an untracked 400-byte file
    // leaves the total unchanged.
    if (tracked) {
      synchronized (this.sizeLock) {
        this.currentSize -= length;
      }
    }
  }

  @Override
  public Iterator<Map.Entry<TKey, byte[]>> iterator() {
    // Snapshot of the directory taken when the iterator is made; files added later are not
    // visited.
    final File[] files = root.listFiles();
    final List<File> notDirs = new ArrayList<File>();
    for (File file : files) {
      if (!file.isDirectory()) {
        notDirs.add(file);
      }
    }

    return new Iterator<Map.Entry<TKey, byte[]>>() {
      private int current;

      @Override
      public boolean hasNext() {
        return current < notDirs.size();
      }

      @Override
      public Map.Entry<TKey, byte[]> next() {
        final File file = notDirs.get(current++);
        // Read at once when next is called. An expired or vanished file still appears, with a null
        // value.
        final byte[] bytes = fileBytes(file, expiresTimeout);

        return new Map.Entry<TKey, byte[]>() {
          @Override
          public TKey getKey() {
            // The key is the file name, meaning the key as rewritten by getFileNameForKey.
            return (TKey)file.getName();
          }

          @Override
          public byte[] getValue() {
            return bytes;
          }

          @Override
          public byte[] setValue(byte[] value) {
            // Writes through put, so the file and the size total change; the returned array is the
            // new value.
            put(getKey(), value);
            return value;
          }
        };
      }

      @Override
      public void remove() {
        // Deletes the file last returned by next; before the first next it does nothing.
        if (current > 0) {
          delete((TKey)notDirs.get(current - 1).getName());
        }
      }
    };
  }

  /**
   * Reads the file the same way get does, but takes no lock, never deletes an expired file and
   * does not touch the tracked set.
   */
  private static byte[] fileBytes(File cachedFile, long expiresTimeout) {
    long age = System.currentTimeMillis() - cachedFile.lastModified();
    byte[] image;
    if (cachedFile.exists() && (expiresTimeout <= 0 || age < expiresTimeout)) {
      int length;
      if (cachedFile.length() > Integer.MAX_VALUE) {
        logger.error("BIG PROBLEM FILE IS HUGE SHOULDN'T EVER BE THIS BIG");
        length = Integer.MAX_VALUE;
      } else {
        length = (int)cachedFile.length();
      }

      image = new byte[length];
      try {
        int currentPos = 0;
        if (cachedFile.exists()) {
          InputStream input = new FileInputStream(cachedFile);
          try {
            do {
              int read = input.read(image, currentPos, length - currentPos);
              if (read < 0) {
                break;
              }
              currentPos += read;
            } while (currentPos < length);
          } finally {
            input.close();
          }
        }
      } catch (FileNotFoundException e) {
        logger.error("ERROR:", e);
        return null;
      } catch (IOException ex) {
        logger.error("ERROR:", ex);
        return null;
      }
    } else {
      return null;
    }

    return image;
  }

  /**
   * Returns the tracked byte total, which counts only the files this cache has added or found.
   */
  public long getCurrentSize() {
    return currentSize;
  }
}
