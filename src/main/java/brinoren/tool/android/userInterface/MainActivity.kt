/*
 * Shows installed packages in a RecyclerView through AppListAdapter, feeds each search edit to it,
 * and reloads the last 24 hours of usage stats on every resume. onCreate must run before the other
 * callbacks, because it creates the adapter that onResume, onTrimMemory and onDestroy use.
 */
package brinoren.tool.android.userInterface

import android.app.Activity
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brinoren.tool.android.R

class MainActivity : Activity() {

    /**
     * Usage of the last 24 hours by package name; null until the first onResume.
     */
    var usageStats: Map<String, UsageStats>? = null
    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: AppListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        adapter = AppListAdapter(this)
        val list = findViewById<RecyclerView>(R.id.lstApps)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<EditText>(R.id.txtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Each edit, including clearing the field to empty, passes the whole current text to
            // the adapter.
            override fun afterTextChanged(s: Editable) = adapter.filterByQuery(s.toString())
        })
        // Flags 0 asks for no optional package details.
        adapter.setPackages(packageManager.getInstalledPackages(0))
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms ending at now; this fits in Int and is
        // widened to Long when subtracted from now.
        usageStats = (getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager)
            .queryAndAggregateUsageStats(now - 24 * 60 * 60 * 1000, now)
        // An empty map means usage access is not granted yet.
        if (usageStats.isNullOrEmpty())
            // Runs on each resume that finds no stats; returning from that settings screen resumes
            // this activity again, which repeats the query.
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        // Runs on every resume, so packages removed while the activity was paused drop out (see
        // resumingDropsUninstalledApps).
        adapter.removeUninstalledPackages()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        adapter.clearIconCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter.shutdownExecutor()
    }

    /**
     * Public so code outside this class can hide the spinner; the tests treat GONE as the sign
     * that labels have loaded.
     */
    fun hideProgressBar() {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
    }
}
