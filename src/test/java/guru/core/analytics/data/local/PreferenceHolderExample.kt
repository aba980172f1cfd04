/*
 * Runs a Settings holder through defaults, writes and a removal under Robolectric, printing each
 * state. The three bind forms show a fixed default, a lazy default, and an explicit class with a
 * default supplier.
 */
package guru.core.analytics.data.local

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Usage example: mvn -B test -Dtest=PreferenceHolderExample */
@RunWith(RobolectricTestRunner::class)
class PreferenceHolderExample {

    @Suppress("UNCHECKED_CAST")
    class Settings(context: Context) : PreferenceHolder(context, "settings") {
        var userName: String by bind("user_name", "guest")
        var launches: Int by bind("launches") { 0 }
        var volume: Float by bind(Float::class, "volume", PreferencesManagerSpecialInlinedBind1(0.5f) as () -> Float?)
    }

    private fun Settings.show(step: String) = println("$step: userName=$userName launches=$launches volume=$volume")

    private fun waitForWrites() {
        // Waits for a no-op task on EXECUTOR, then empties the cache so show reads the file.
        PreferenceHolder.EXECUTOR.submit {}.get()
        PreferenceHolder.CACHE.evictAll()
    }

    @Test
    fun run() {
        PreferenceHolder.CACHE.evictAll()
        val settings = Settings(RuntimeEnvironment.getApplication())
        settings.show("defaults")
        settings.userName = "ada"
        settings.launches = 3
        settings.volume = 0.8f
        waitForWrites()
        settings.show("stored")
        // Expected to print launches=0 again, while userName and volume keep their stored values.
        settings.removeValue("launches")
        waitForWrites()
        settings.show("after removeValue(launches)")
    }
}
