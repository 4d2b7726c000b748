/*
 * Keeps string values in a static ConcurrentHashMap, each with an absolute expiry time in
 * milliseconds. get drops an entry once that time has been reached.
 */
package kd.taxc.tsate.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存，条目到期后失效
 */
public class CacheHelper {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        // At exactly expireAt the entry already counts as expired.
        if (System.currentTimeMillis() >= entry.expireAt) {
            // The two-argument remove deletes only this stale entry, so a value put under the same
            // key in the meantime is kept.
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * @param seconds 有效秒数
     */
    public static void put(String key, String value, int seconds) {
        // seconds * 1000L is computed in long so large counts do not overflow int. For 60 seconds,
        // expireAt is now plus 60000 ms; zero or fewer seconds expire at once.
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    private static class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
