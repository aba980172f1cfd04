/*
 * Maps a Kotlin class to the matching typed SharedPreferences getter or Editor putter for String,
 * Int, Long, Float, Boolean and string sets. Both functions match kClass by equality, so only
 * these exact classes are accepted. A subtype such as HashSet::class, or another type such as
 * Double::class, throws IllegalArgumentException.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import kotlin.reflect.KClass

/**
 * Reads [key] as [kClass] from [preferences], or returns [defaultValue] when the file holds no such key.
 * Throws for a type that SharedPreferences can't hold, or when the stored value has another type.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> getFromPreference(preferences: SharedPreferences, kClass: KClass<T>, defaultValue: T?, key: String): T? {
    // The typed getters need a fallback and can't signal absence, so presence is checked first.
    // The 0 and false fallbacks below are never returned for a missing key.
    if (!preferences.contains(key)) {
        return defaultValue
    }
    return when (kClass) {
        String::class -> preferences.getString(key, null)
        Int::class -> preferences.getInt(key, 0)
        Long::class -> preferences.getLong(key, 0L)
        Float::class -> preferences.getFloat(key, 0f)
        Boolean::class -> preferences.getBoolean(key, false)
        Set::class -> preferences.getStringSet(key, null)
        else -> throw IllegalArgumentException("Unsupported preference type $kClass")
    } as T?
}

/**
 * Puts [value] under [key] by its type [kClass]; throws for a type that SharedPreferences can't hold.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> SharedPreferences.Editor.putValue(kClass: KClass<T>, value: T, key: String) {
    when (kClass) {
        String::class -> putString(key, value as String)
        Int::class -> putInt(key, value as Int)
        Long::class -> putLong(key, value as Long)
        Float::class -> putFloat(key, value as Float)
        Boolean::class -> putBoolean(key, value as Boolean)
        Set::class -> putStringSet(key, value as Set<String>)
        else -> throw IllegalArgumentException("Unsupported preference type $kClass")
    }
}
