/*
 * Backs one bound property with a single SharedPreferences key. A read uses the cached value only
 * if it is already of kClass. Otherwise it reads the file, and any throw, such as a key holding
 * another type, becomes null so the default applies. A write caches the value at once, then queues
 * the file edit on PreferenceHolder.SCHEDULER.
 */
package guru.core.analytics.data.local

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * The property delegate that [PreferenceHolder.bind] returns: it reads and writes [key] as
 * [PreferenceHolder.get] and [PreferenceHolder.set] do.
 */
class PreferenceFieldDelegate<T : Any>(
    private val kClass: KClass<T>,
    private val key: String,
    private val defaultValue: () -> T?
) : ReadWriteProperty<PreferenceHolder, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T {
        val value = PreferenceHolder.CACHE.get(key)
        val stored = try {
            if (kClass.isInstance(value)) {
                value as T
            } else {
                // A value read from the file here is returned but never put in the cache.
                getFromPreference(thisRef.preferences, kClass, null, key)
            }
        } catch (e: Throwable) {
            null
        }
        // The default is computed only when nothing of kClass is stored.
        return (stored ?: defaultValue()) as T
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T) {
        // Caching first means a read right after a set returns the new value before the edit
        // reaches the file.
        PreferenceHolder.CACHE.put(key, value)
        thisRef.getSharedPreferences()
            .subscribeOn(PreferenceHolder.SCHEDULER)
            .subscribe(
                { sharedPreferences ->
                    val editor = sharedPreferences.edit()
                    editor.putValue(kClass, value, key)
                    editor.apply()
                },
                { e -> timber.log.Timber.e(e, "setValue error!") }
            )
    }
}
