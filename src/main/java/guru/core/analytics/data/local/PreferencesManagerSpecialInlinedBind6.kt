/*
 * Acts as a () -> Any? function that keeps returning its constructor value.
 */
package guru.core.analytics.data.local

class PreferencesManagerSpecialInlinedBind6(private val defaultValue: Any?): () -> Any?{
    override fun invoke(): Any? {
        return defaultValue
    }

}
