package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.LruCache
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass

/**
 * Values are cached in the shared CACHE by key alone, so two holders with different names but the
 * same key share one cache entry.
 */
abstract class PreferenceHolder(
    val context: Context,
    val name: String
) {

    val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Provides [preferences] as a single.
     */
    fun getSharedPreferences(): Single<SharedPreferences> {
        return Single.just(preferences)
    }

    fun getSharedPreferencesDirectly(): SharedPreferences {
        return preferences!!
    }

    /**
     * Returns the cached value when it has the requested type, otherwise reads it from the preferences.
     * Falls back to [defaultValue] on any error.
     */
    @Suppress("UNCHECKED_CAST")
    inline operator fun <reified T : Any> get(key: String, defaultValue: T? = null): T? {
        // The cache is checked first. A missing entry is null, and isInstance is false for null,
        // so it falls through to preferences.
        val value = CACHE.get(key)
        val kClass = T::class
        return try {
            // A cached value of another type is ignored. For example, an Int cached under a key
            // read as String is read from preferences instead.
            if (kClass.isInstance(value)) {
                value as T
            } else {
                getFromPreference(preferences, kClass, defaultValue, key)
            }
        } catch (e: Throwable) {
            // Any Throwable, including an Error, yields defaultValue rather than propagating.
            defaultValue
        }
    }

    inline fun <reified T : Any> set(key: String, value: T?) {
        // The cache is updated before the write is queued, so a following get of the same type
        // sees the new value at once.
        if (value != null) {
            CACHE.put(key, value)
        } else {
            // With the cache entry gone, get reads this key from preferences.
            CACHE.remove(key)
        }

        val kClass = T::class
        getSharedPreferences()
            .subscribeOn(SCHEDULER)
            .subscribe(
                { sharedPreferences ->
                    if (value == null) {
                        // Removed here, in queue order; the cache entry went above.
                        sharedPreferences.edit().remove(key).commit()
                    } else {
                        val editor = sharedPreferences.edit()
                        editor.putValue(kClass, value, key)
                        // apply updates the in-memory preferences and writes to disk
                        // asynchronously; removals use commit instead.
                        editor.apply()
                    }
                },
                { e ->
                    e.printStackTrace()
                    // Failures are only logged. The cache keeps the new value even though it was
                    // not stored.
                    Log.d(
                        "Preference",
                        "====> jdoe saveNewValue error!",
                        e
                    )
                }
            )
    }

    fun removeValue(key: String) {
        // The cache entry is dropped before the queued removal.
        CACHE.remove(key)
        getSharedPreferences()
            .subscribeOn(SCHEDULER)
            .subscribe({ sharedPreferences ->
                sharedPreferences.edit().remove(key).commit()
            }, {
                timber.log.Timber.e(
                    it,
                    "removeValue error!"
                )
            })
    }


    /**
     * Tasks wait in an unbounded queue and run one at a time in submission order. The idle thread
     * exits after 60 seconds.
     */
    companion object {
        // Background executor behind [SCHEDULER]; runs at most one thread.
        @JvmStatic
        val EXECUTOR = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())

        @JvmStatic
        val SCHEDULER: Scheduler = Schedulers.from(EXECUTOR)

        /**
         * This is one cache for all PreferenceHolder instances and subclasses.
         */
        @JvmStatic
        val CACHE: LruCache<String, Any> = PreferenceCache
    }

    /**
     * Binds a property to [key] with a fixed default value.
     */
    protected inline fun <reified T : Any> bind(key: String, defaultValue: T?): ReadWriteProperty<PreferenceHolder, T> {
        // The same defaultValue instance is returned on every call.
        return bind(key) { defaultValue }
    }

    /**
     * Binds a property to [key] with a lazily computed default value.
     */
    protected inline fun <reified T : Any> bind(key: String, noinline defaultValue: () -> T?): ReadWriteProperty<PreferenceHolder, T> {
        // The reified T supplies the KClass to the non-inline overload.
        return bind(T::class, key, defaultValue)
    }

    /**
     * Internal property delegate helper method to access data within a PreferenceHolder subclass.
     */
    protected fun <T : Any> bind(kClass: KClass<T>,
                                 key: String,
                                 defaultValue: () -> T?): ReadWriteProperty<PreferenceHolder, T> {
        // Each call creates a new delegate.
        return PreferenceFieldDelegate(kClass, key, defaultValue)
    }
}
