/*
 * Robolectric tests drive MainActivity through its lifecycle, using a shadow package manager and
 * shadow usage stats, and read the results back from the RecyclerView's rows. install registers a
 * package and, optionally, its foreground time. start runs setup and then waits until the spinner
 * is gone and the rows match. Labels and icons finish off the main thread, so each check polls
 * through idleUntil instead of asserting after a single idle.
 */
package brinoren.tool.android.userInterface

import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import brinoren.tool.android.R
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(context.packageManager)
    /**
     * Built but not yet created; start's setup() creates, starts and resumes it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter, so each use reads the controller's current activity.
     */
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.lstApps)

    /**
     * With foregroundMillis null the package gets no usage entry at all. The stat spans the last
     * second, which falls inside the 24-hour query in onResume.
     */
    private fun install(name: String, label: String, foregroundMillis: Long? = null) {
        packageManager.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
        })
        val now = System.currentTimeMillis()
        if (foregroundMillis != null) shadowOf(context.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(name)
                .setTotalTimeInForeground(foregroundMillis).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build())
    }

    /**
     * Indexes count the RecyclerView's laid-out child views, so row 0 is the first one shown.
     */
    private fun name(row: Int) = list.getChildAt(row).findViewById<TextView>(R.id.txtAppName).text

    private fun rows() = (0 until list.childCount).map { name(it).toString() }

    /**
     * Null when there are no rows or the first row has no drawable yet.
     */
    private fun icon() = list.getChildAt(0)?.findViewById<ImageView>(R.id.imgIcon)?.drawable

    /**
     * Runs up to 1000 rounds of 20 ms looper idling plus 10 ms of real sleep before failing, which
     * is about 20 s of looper time. The real sleep gives background threads time to post their
     * results. The condition is checked only after an idle.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Starts the activity and waits until every label is loaded and the given rows show. */
    private fun start(vararg rows: String) {
        controller.setup()
        // The rows must match exactly and in order, so an empty rows argument waits for an empty
        // list.
        idleUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE && rows() == rows.toList() }
    }

    @Test
    fun startListsAppsUsedOverAMinuteMostUsedFirst() {
        install("a.mail", "Mail", 90_000)
        install("b.maps", "Maps", 150_000)
        install("c.notes", "Notes", 30_000)
        install("d.clock", "Clock")
        // Only apps above 60,000 ms appear: Maps at 150,000 ms and Mail at 90,000 ms, in that
        // order. Notes at 30,000 ms and Clock, which has no stats, are left out.
        start("Maps", "Mail")
        idleUntil { icon() != null }
        // 150,000 ms is 2.5 minutes and is shown as "2 min".
        assertEquals("2 min", list.getChildAt(0).findViewById<TextView>(R.id.txtExplanation).text.toString())
    }

    @Test
    fun searchListsLabelStartsFirstHighlightsEachMatchAndEmptyingRestoresUsageList() {
        install("a.old", "Old Map, New Map", 200_000)
        install("b.maps", "Maps", 150_000)
        install("c.notes", "Notes", 100_000)
        start("Old Map, New Map", "Maps", "Notes")
        val search = activity.findViewById<EditText>(R.id.txtSearch)
        // Upper-case "MAP" still matches. Maps comes first because its label starts with the
        // query, although it has less usage than "Old Map, New Map".
        search.setText("MAP")
        idleUntil { rows() == listOf("Maps", "Old Map, New Map") }
        val spans = (0..1).map { row ->
            val text = name(row) as Spanned
            text.getSpans(0, text.length, ForegroundColorSpan::class.java).filter { it.foregroundColor == Color.BLUE }
                .map { text.getSpanStart(it)..text.getSpanEnd(it) }.sortedBy { it.first }
        }
        // Each range runs from span start to span end, so the end is exclusive. "Map" covers 0..3
        // in "Maps", and both occurrences in "Old Map, New Map" at 4..7 and 13..16.
        assertEquals(listOf(listOf(0..3), listOf(4..7, 13..16)), spans)
        search.setText("")
        idleUntil { rows() == listOf("Old Map, New Map", "Maps", "Notes") }
    }

    @Test
    fun searchListsAppsWhoseLabelsLoadAfterTheQueryAndRowsShowOnlyTheirOwnApp() {
        start()
        val latch = CountDownLatch(1)
        val iconLatch = CountDownLatch(1)
        (list.adapter as AppListAdapter).setPackages(listOf(PackageInfo().apply {
            packageName = "a.radio"
            applicationInfo = object : ApplicationInfo() {
                override fun loadLabel(pm: PackageManager): CharSequence { latch.await(); return "Radio" }
                override fun loadIcon(pm: PackageManager): Drawable { iconLatch.await(); return super.loadIcon(pm) }
            }
        }, PackageInfo().apply {
            packageName = "b.maps"
            applicationInfo = ApplicationInfo().apply { packageName = "b.maps"; nonLocalizedLabel = "Maps" }
        }))
        val search = activity.findViewById<EditText>(R.id.txtSearch)
        search.setText("rad")
        // Released only after the query is typed, so Radio must match through a label that arrives
        // after the search ran.
        latch.countDown()
        idleUntil { rows() == listOf("Radio") }
        // The row is bound to Maps while Radio's icon still loads; Radio's late result must not land in it.
        search.setText("map")
        idleUntil { rows() == listOf("Maps") && icon() != null }
        // Lets Radio's blocked icon load finish while its former row shows Maps. The sleep and
        // idle then run any result it posts.
        iconLatch.countDown()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Maps"), rows())
    }

    @Test
    fun tappingARowStartsItsAppAndDoesNothingWithoutALaunchIntent() {
        install("a.game", "Game", 200_000)
        install("b.service", "Service", 100_000)
        val component = ComponentName("a.game", "a.game.Main")
        // Only a.game gets a MAIN/LAUNCHER activity, so b.service has no launch intent.
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        start("Game", "Service")
        list.getChildAt(0).performClick()
        // nextStartedActivity removes the intent it returns, so the next read sees only what the
        // second click started.
        assertEquals(component, shadowOf(activity).nextStartedActivity.component)
        list.getChildAt(1).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun resumingDropsUninstalledApps() {
        install("a.game", "Game", 200_000)
        install("b.maps", "Maps", 100_000)
        start("Game", "Maps")
        packageManager.removePackage("a.game")
        // Pausing and resuming runs onResume again, which drops the removed package.
        controller.pause().resume()
        idleUntil { rows() == listOf("Maps") }
    }

    @Test
    fun trimmingMemoryLoadsIconsAgainOnRedraw() {
        install("a.game", "Game", 200_000)
        start("Game")
        idleUntil { icon() != null }
        val before = icon()
        // Calls the callback directly so the adapter clears its icon cache.
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        list.adapter!!.notifyDataSetChanged()
        // Requires a different drawable instance, so after the rebind the icon must be loaded
        // again and not served from the old cache.
        idleUntil { icon().let { it != null && it !== before } }
    }
}
