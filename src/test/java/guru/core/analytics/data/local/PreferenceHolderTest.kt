/*
 * Checks PreferenceHolder against a real SharedPreferences file under Robolectric. It covers typed
 * get with defaults, type mismatches between cache and file, set and removeValue reaching both
 * cache and file, and bound properties with fixed and lazy defaults. Each test starts from an
 * empty shared cache.
 */
package guru.core.analytics.data.local

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PreferenceHolderTest {

    class TestPreferences(context: Context) : PreferenceHolder(context, "test_preferences") {
        var lazyCalls = 0
        var title: String by bind("title", "untitled")
        /**
         * Counts calls to the lazy default, so a test can show it runs only when nothing is
         * stored.
         */
        var count: Int by bind("count") { lazyCalls++; 7 }
    }

    private lateinit var holder: TestPreferences

    @Before
    fun setUp() {
        // The cache is one shared object, so values left by an earlier test would otherwise be
        // read.
        PreferenceHolder.CACHE.evictAll()
        holder = TestPreferences(RuntimeEnvironment.getApplication())
    }

    /**
     * Waits until the queued writes have run, then empties the cache so reads come from the file.
     * Waits twice, so that a task queued from a queued task has run as well.
     */
    private fun drainAndForget() {
        repeat(2) { PreferenceHolder.EXECUTOR.submit {}.get() }
        PreferenceHolder.CACHE.evictAll()
    }

    @Test
    fun getReturnsDefaultStoredValueOrDefaultForAnotherType() {
        assertEquals("none", holder.get("name", "none"))
        holder.preferences.edit().putString("name", "Ada").putInt("age", 36).commit()
        assertEquals("Ada", holder.get("name", "none"))
        // "age" holds an Int, so reading it as a String falls back to the default.
        assertEquals("none", holder.get("age", "none"))
        // A type SharedPreferences can't hold gives the default too.
        assertEquals(2.5, holder.get("name", 2.5)!!, 0.0)
    }

    @Test
    fun getIgnoresCachedValueOfAnotherType() {
        holder.preferences.edit().putString("name", "Ada").commit()
        PreferenceHolder.CACHE.put("name", 1)
        // The cached Int doesn't match String, so the value comes from the file.
        assertEquals("Ada", holder.get<String>("name"))
    }

    @Test
    fun setStoresEachTypeInTheFile() {
        holder.set("name", "Ada")
        holder.set("age", 36)
        holder.set("tags", setOf("a", "b"))
        drainAndForget()
        assertEquals("Ada", holder.get<String>("name"))
        assertEquals(36, holder.get<Int>("age"))
        assertEquals(setOf("a", "b"), holder.get<Set<String>>("tags"))
    }

    @Test
    fun setNullAndRemoveValueRemoveFromCacheAndFile() {
        holder.set("name", "Ada")
        holder.set("age", 36)
        drainAndForget()
        holder.set("name", "Bob")
        holder.set("age", 37)
        holder.set<String>("name", null)
        holder.removeValue("age")
        // Both keys leave the cache at once, before the queued file writes have run.
        assertNull(PreferenceHolder.CACHE.get("name"))
        assertNull(PreferenceHolder.CACHE.get("age"))
        drainAndForget()
        assertFalse(holder.preferences.contains("name"))
        assertFalse(holder.preferences.contains("age"))
        // A value set promptly after set(null) stays. The held queue runs both writes after both
        // are queued.
        val gate = CountDownLatch(1)
        PreferenceHolder.EXECUTOR.submit { gate.await() }
        holder.set<String>("name", null)
        holder.set("name", "Cy")
        gate.countDown()
        drainAndForget()
        assertEquals("Cy", holder.preferences.getString("name", null))
    }

    @Test
    fun bindGivesFixedDefault() {
        assertEquals("untitled", holder.title)
    }

    @Test
    fun bindCallsLazyDefaultOnlyWhenNothingIsStored() {
        assertEquals(7, holder.count)
        assertEquals(1, holder.lazyCalls)
        holder.preferences.edit().putInt("count", 3).commit()
        // The delegate never caches what it reads, so the committed 3 comes from the file without
        // calling the lazy default.
        assertEquals(3, holder.count)
        assertEquals(1, holder.lazyCalls)
    }

    @Test
    fun writeThroughBoundPropertyReachesTheFile() {
        holder.title = "Notes"
        // Read from the cache, which setValue filled before the file write ran.
        assertEquals("Notes", holder.title)
        drainAndForget()
        assertEquals("Notes", holder.preferences.getString("title", null))
        // Once the cache is emptied, the same value comes back from the file.
        assertEquals("Notes", holder.title)
    }
}
