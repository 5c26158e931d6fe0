/*
 * Checks three things: the name cache that the face-ecosystem factory builds, the size limit of
 * its disk layer, and CacheEntryManager's storage through the content resolver. setUp clears the
 * factory's four static fields by reflection before each test, so each test builds fresh caches on
 * this run's application. tearDown then ends the simulated process. The tests in turn age files on
 * disk to show expiry, fill the disk cache past its limit and wait for cleanup, and store, replace
 * and clear one entry.
 */
package com.valdetec.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.valdetec.texter.TestHost;
import com.valdetec.texter.components.faceecosystem.FaceEcosystemNameLoaderFactory;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Two days in milliseconds, 2*24*60*60*1000 = 172,800,000: the age past which a stored name
     * counts as expired in the first test.
     */
    private static final long TWO_DAYS = 2L * 24 * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process starts without the factory's caches; they are built on this app's folders. */
    @Before
    public void setUp() throws ReflectiveOperationException {
        // Nulling these four static fields makes the factory's getters build new instances. If a
        // field is renamed in the factory, getDeclaredField throws and every test here fails in
        // setUp.
        for (String name : new String[]{"faceEcoNameCache", "faceEcoNameDiskCache", "faceEcosystemCachedResourceLoader", "faceEcoNameResourceLoader"}) {
            Field field = FaceEcosystemNameLoaderFactory.class.getDeclaredField(name);
            // setAccessible lets the private fields be written, and set(null, null) targets the
            // static field rather than an instance.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        TestHost.endProcess();
    }

    @Test
    public void aStoredNameExpiresAfterTwoDaysUnlessMemoryStillHoldsIt() {
        Cache<String, String> names = FaceEcosystemNameLoaderFactory.getFaceEcosystemNameCache(app);
        names.put("eco-1", "Acme Dental");
        names.put("eco-2", "Bright Smiles");
        // A name put a moment ago reads back at once.
        assertEquals("Acme Dental", names.get("eco-1"));

        // Back-dates both files by two days and one minute, just past the expiry age.
        File dir = app.getDir("names", Context.MODE_PRIVATE);
        long old = System.currentTimeMillis() - TWO_DAYS - 60_000;
        assertTrue(new File(dir, "eco-1").setLastModified(old));
        assertTrue(new File(dir, "eco-2").setLastModified(old));

        // eco-2 now reads as absent, and the same read removes its entry and its file.
        assertNull(names.get("eco-2"));
        assertFalse(names.exists("eco-2"));
        assertFalse(new File(dir, "eco-2").exists());
        // eco-1 still returns its name although its file is just as old, so this get is answered
        // without the expired file.
        assertEquals("Acme Dental", names.get("eco-1"));
        // delete removes the name entirely, so even the copy that survived expiry is gone
        // afterwards.
        names.delete("eco-1");
        assertNull(names.get("eco-1"));
    }

    @Test
    public void theOldestNamesAreEvictedBeyond128Kilobytes() throws Exception {
        // Five 60 KB entries make 300 KB, well over the limit. Cleanup must evict down to 120 KB,
        // that is two entries, because three would already be 180 KB.
        DiskCache<String> disk = FaceEcosystemNameLoaderFactory.getFaceEcosystemNameDiskCache(app);
        for (int i = 1; i <= 5; i++) {
            disk.put("eco-" + i, new byte[60 * 1024]);
        }
        // The test polls instead of asserting at once, because the size drops back only after
        // cleanup has run.
        awaitCleaned(disk);
        assertEquals(120 * 1024, disk.getCurrentSize());
        int left = 0;
        for (int i = 1; i <= 5; i++) {
            left += disk.exists("eco-" + i) ? 1 : 0;
        }
        // Only the count of survivors is asserted here, not which two keys they are.
        assertEquals(2, left);

        // The 5 ms pause gives eco-6 a later timestamp than every earlier entry, so it is the
        // newest and is kept after the next eviction.
        Thread.sleep(5);
        disk.put("eco-6", new byte[60 * 1024]);
        awaitCleaned(disk);
        assertEquals(120 * 1024, disk.getCurrentSize());
        assertTrue(disk.exists("eco-6"));
    }

    /**
     * Polls every 20 ms until the size is back within the maximum or 5 s have passed. On timeout
     * it returns quietly, and the size assertion that follows reports the failure.
     */
    private static void awaitCleaned(DiskCache<String> disk) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (disk.getCurrentSize() > disk.getMaxSize() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void cacheEntriesAreStoredReplacedByKeyAndDeletedWhenEmptied() {
        CacheEntry entry = new CacheEntry();
        entry.key = "eco-1";
        entry.data = "Acme".getBytes();
        CacheEntryManager.set(app.getContentResolver(), entry);
        entry.data = "Acme Dental".getBytes();
        // Setting an entry with the same key again replaces its data rather than adding a second
        // one, as the read below shows.
        CacheEntryManager.set(app.getContentResolver(), entry);

        CacheEntry stored = CacheEntryManager.get(app.getContentResolver(), "eco-1");
        assertEquals("Acme Dental", CacheEntry.getStringData(stored));
        // Setting empty data removes the stored entry, so the next get returns null.
        stored.data = new byte[0];
        CacheEntryManager.set(app.getContentResolver(), stored);
        assertNull(CacheEntryManager.get(app.getContentResolver(), "eco-1"));
    }
}
