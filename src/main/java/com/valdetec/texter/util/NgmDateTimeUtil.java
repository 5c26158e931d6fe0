/*
 * Formats a date as hour, minute and AM/PM in the default locale, with null meaning now. Each
 * string is cached by its exact millisecond in a shared 100-entry LRU map.
 */
package com.valdetec.texter.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.collections.map.LRUMap;

public class NgmDateTimeUtil {

    private static LRUMap timestampCache;

    //TODO: remove context argument, because it isn't needed
    public static String formatDate(Context context, Date date) {
        if (date == null) {
            date = new Date();
        }

        return getFormattedTimestamp(date.getTime());
    }

    private static String getFormattedTimestamp(Long timestamp){
        // LRUMap is unsynchronized, so every access holds its lock. A hit needs the identical
        // millisecond.
        synchronized(timestampCache) {
            if(timestampCache.containsKey(timestamp)){
                return (String)timestampCache.get(timestamp);
            } else {
                SimpleDateFormat dateFormat = null;
                dateFormat = new SimpleDateFormat("h:mm a");

                String strDate = dateFormat.format(timestamp);

                timestampCache.put(timestamp, strDate);
                return strDate;
            }
        }
    }

    static{
        // The map is created at class load, before any formatDate call can lock on it.
        timestampCache = new LRUMap(100);
    }
}
