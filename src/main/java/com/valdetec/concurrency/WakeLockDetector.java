/*
 * Keeps a process-wide map from wakelocks to names so code can check whether any tracked wakelock
 * is still held. put and remove maintain the map. assertWakeLocked logs an error when no tracked
 * lock is held, and assertNotWakeLocked throws when any is. Before answering, both asserts,
 * getCount and getNames drop locks that are no longer held. The map is a synchronized wrapper, and
 * the methods that iterate it also lock on the map itself.
 */
package com.valdetec.concurrency;

import android.os.PowerManager.WakeLock;

import com.valdetec.util.CollectionUtil;
import com.valdetec.util.HashCodeComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks wakelocks to detect whether the code is wakelocked.
 */
public class WakeLockDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(WakeLockDetector.class);

    /**
     * Since this is a TreeMap, key lookup and removal use HashCodeComparator rather than
     * WakeLock.equals.
     */
    private static final Map<WakeLock, String> map = Collections.synchronizedMap(new TreeMap<WakeLock, String>(new HashCodeComparator<WakeLock>()));

    public static void put(String name, WakeLock lock) {
        LOGGER.trace("Acquiring wakelock for " + name);
        map.put(lock, name);
    }

    public static void remove(String name, WakeLock lock) {
        LOGGER.trace("Removing wakelock for " + name);
        try {
            map.remove(lock);
        } catch (Exception e) {
            LOGGER.error("Error removing wakelock: ", e);
        }
    }

    /**
     * assert that the code block is in a wakelocked state
     */
    public static void assertWakeLocked() {
        LOGGER.trace(String.format("assertWakeLocked: Currently holding %s locks", map.size()));

        synchronized (map) {

            // Unheld locks are collected and removed after the loop, because removing them while
            // iterating the key set would throw ConcurrentModificationException.
            Collection<WakeLock> deadLocks = null;

            for (WakeLock lock : map.keySet()) {

                if (lock == null) {
                    continue;
                }

                if (!lock.isHeld()) {
                    deadLocks = CollectionUtil.add(deadLocks, lock);
                    continue;
                }

                LOGGER.trace(String.format("assertWakeLocked: %s was active", lock));
                // The first held lock ends the check, so locks not yet visited stay in the map
                // even if they are unheld.
                removeAll(map, deadLocks);

                return;
            }

            removeAll(map, deadLocks);
        }

        // Reached only when no tracked lock is held, including when the map is empty; it logs
        // instead of throwing.
        LOGGER.error("------------ Assert WakeLocked: Failed! No active locks! ----------------------------");
    }

    private static void removeAll(Map<WakeLock, String> map, Collection<WakeLock> locks) {
        if (CollectionUtil.isNullOrEmpty(map) || CollectionUtil.isNullOrEmpty(locks)) {
            return;
        }

        for (WakeLock wakeLock : locks) {
            try {
                map.remove(wakeLock);
            } catch (Exception e) {
                LOGGER.error("Error removing wakelock: ", e);
            }
        }
    }

    /**
     * we should be no longer wakelocked
     */
    public static void assertNotWakeLocked() {

        // Checking the size first lets the empty case skip pruning; only locks still held after
        // pruning cause the exception.
        if (map.size() > 0) {
            prune();

            LOGGER.trace(String.format("assertNotWakeLocked: Currently holding %s locks", map.size()));

            if (map.size() > 0) {
                throw new RuntimeException("Was wake locked: " + map.size());
            }
        }
    }

    /**
     * Removes all the locks that aren't held anymore.
     */
    private static void prune() {

        if (CollectionUtil.isNullOrEmpty(map)) {
            return;
        }

        Collection<WakeLock> deadLocks = null;

        // getNames calls prune while already holding this monitor; Java monitors are reentrant, so
        // the nested lock does not block.
        synchronized (map) {

            for (WakeLock lock : map.keySet()) {

                if (!lock.isHeld()) {
                    deadLocks = CollectionUtil.add(deadLocks, lock);
                }
            }

            removeAll(map, deadLocks);
        }
    }

    public static int getCount() {

        // The count excludes locks that are no longer held; for example, three tracked locks with
        // one released gives 2 and leaves two entries in the map.
        if (map.size() > 0) {
            prune();
            return map.size();
        }

        return 0;
    }

    /**
     * Returns a string of the names
     */
    public static String getNames() {

        StringBuilder names = new StringBuilder();

        synchronized (map) {
            if (map.size() > 0) {
                prune();
            }

            // Names come out in key order as "[name]  ", so held locks named a and b give "[a]
            // [b]  " when a's lock sorts first.
            for (WakeLock lock : map.keySet()) {
                String name = map.get(lock);

                names.append("[");
                names.append(name);
                names.append("]  ");
            }
        }

        return names.toString();
    }
}
