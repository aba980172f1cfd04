/*
 * Holds recently used preference values by key in one shared LRU map, evicting entries beyond
 * MAX_ENTRIES.
 */
package guru.core.analytics.data.local

import android.util.LruCache

/**
 * The one in-memory cache behind [PreferenceHolder.CACHE], holding at most [MAX_ENTRIES] values.
 */
object PreferenceCache : LruCache<String, Any>(PreferenceCache.MAX_ENTRIES) {
    const val MAX_ENTRIES = 100
}
