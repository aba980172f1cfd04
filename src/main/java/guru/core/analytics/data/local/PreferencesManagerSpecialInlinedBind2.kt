/*
 * Stores one value, possibly null, and hands it back whenever invoked.
 */
package guru.core.analytics.data.local

class PreferencesManagerSpecialInlinedBind2(private val defaultValue: Any?): () -> Any?{
    override fun invoke(): Any? {
        return defaultValue
    }

}
