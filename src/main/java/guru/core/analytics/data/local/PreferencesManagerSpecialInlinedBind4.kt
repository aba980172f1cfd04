/*
 * Wraps a single value as a no-argument function that always returns it.
 */
package guru.core.analytics.data.local

class PreferencesManagerSpecialInlinedBind4(private val defaultValue: Any?): () -> Any?{
    override fun invoke(): Any? {
        return defaultValue
    }

}
