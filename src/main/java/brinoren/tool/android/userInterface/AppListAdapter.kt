/*
 * Shows installed packages in a RecyclerView, ordered by how long each has run in the foreground
 * according to the activity's usage stats, and narrows them by a search query. setPackages sorts
 * the list, filters it at once and starts a background label load whose callback filters again on
 * the UI thread. Labels and icons live in two synchronized caches keyed by package name: bind
 * reads them and queues a LoadAppTask for a missing icon, which posts its result back through the
 * handler. setPackages, removeUninstalledPackages and filterByQuery each end with applyFilter and
 * notifyDataSetChanged.
 */
package brinoren.tool.android.userInterface

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import brinoren.tool.android.R

class AppListAdapter(private val activity: MainActivity) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    private val packageManager = activity.packageManager
    /**
     * The list that adapter positions index into; it is replaced as a whole, never changed in
     * place.
     */
    private var filteredPackages = listOf<PackageInfo>()
    private var allPackages = listOf<PackageInfo>()
    /**
     * Wrapped in a synchronized map because pool threads write it while the UI thread reads it.
     */
    private val labelCache = Collections.synchronizedMap(LinkedHashMap<String, String>(10, 1.5f, true))
    private val iconCache = Collections.synchronizedMap(LinkedHashMap<String, Drawable>(10, 1.5f, true))
    private val threadFactory = ThreadFactory { runnable -> Thread(runnable) }
    /**
     * Runs the icon tasks queued by bind; shutdownExecutor stops it.
     */
    private val executor = Executors.newFixedThreadPool(3, threadFactory)
    private val handler = Handler()
    /**
     * Lowercased in the default locale by filterByQuery; null until the first search.
     */
    private var query: String? = null

    override fun getItemCount(): Int = filteredPackages.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item, viewGroup, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(appViewHolder: AppViewHolder, position: Int) {
        appViewHolder.bind(filteredPackages[position])
    }

    /**
     * With no query, only packages used for more than one minute (60 000 ms) are shown, and a
     * package without stats counts as 0 and is hidden. With a query, a package whose label is not
     * cached yet never matches.
     */
    private fun applyFilter() =
            if (query.isNullOrEmpty()) {
                filteredPackages = allPackages.filter {
                    activity.usageStats?.get(it.packageName)?.totalTimeInForeground ?: 0 > 60 * 1000 }
            } else {
                val matchesFilter = allPackages.filter {
                    val label = labelCache[it.packageName]
                    label != null && label.lowercase(Locale.getDefault()).contains(query!!) }
                // Labels that start with the query are listed first
                val first = ArrayList<PackageInfo>()
                val second = ArrayList<PackageInfo>()
                for (pkg in matchesFilter)
                    // A label cleared from the cache since the match above lands in the first
                    // group.
                    if (labelCache[pkg.packageName]?.lowercase(Locale.getDefault())?.startsWith(query!!) ?: true) first.add(pkg)
                    else second.add(pkg)
                // For the query "ma", the labels "Gmail" and "Maps" give Maps first and Gmail
                // second.
                filteredPackages = first + second
            }

    fun setPackages(packages: List<PackageInfo>) {
        // Comparing p2 before p1 sorts the list by foreground time in descending order, so
        // packages without stats go last.
        allPackages = packages.sortedWith { p1, p2 ->
                compareValues(
                activity.usageStats?.get(p2.packageName)?.totalTimeInForeground ?: 0,
                activity.usageStats?.get(p1.packageName)?.totalTimeInForeground ?: 0) }
        // Labels load in the background. The filter below runs at once with whatever labels are
        // cached, and the callback filters again with every label before it redraws.
        loadLabels(allPackages) {
            activity.runOnUiThread {
                applyFilter()
                notifyDataSetChanged()
                activity.hideProgressBar() } }

        applyFilter()
        notifyDataSetChanged() }

    private fun loadLabels(packages: List<PackageInfo>, callback: () -> Unit) {
        // A separate pool, so that after shutdown its isTerminated shows that every label task has
        // ended, without touching the icon pool.
        val executor = Executors.newFixedThreadPool(3, threadFactory)
        for (packageInfo in packages) {
            executor.submit { labelCache[packageInfo.packageName] = packageInfo.applicationInfo.loadLabel(packageManager).toString() }
        }
        executor.shutdown()

        // Polls with yield until all label tasks end, then calls the callback on this plain
        // thread, so the callback must switch to the UI thread itself.
        Thread {
            while (!executor.isTerminated) {
                Thread.yield()
            }

            callback()
        }.start()
    }

    fun removeUninstalledPackages() {
        // NameNotFoundException means the package is gone, so it is dropped; the rest are sorted
        // again by current usage.
        allPackages = allPackages.filter {
            try { packageManager.getPackageInfo(it.packageName, 0)
                true } catch (e: PackageManager.NameNotFoundException) { false }}
            .sortedWith(Comparator { p1, p2 -> compareValues(
                activity.usageStats?.get(p2.packageName)?.totalTimeInForeground ?: 0,
                activity.usageStats?.get(p1.packageName)?.totalTimeInForeground ?: 0) })
        applyFilter()
        notifyDataSetChanged() }

    fun filterByQuery(query: String) {
        // Lowercased once here because applyFilter and highlightMatches compare it with lowercased
        // labels.
        this.query = query.lowercase(Locale.getDefault())
        applyFilter()
        notifyDataSetChanged() }

    fun clearIconCache() = iconCache.clear()

    /**
     * After this, bind can no longer queue icon loads on the pool.
     */
    fun shutdownExecutor() = executor.shutdown()

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val nameView: TextView = itemView.findViewById(R.id.txtAppName)
        private val explanationView: TextView = itemView.findViewById(R.id.txtExplanation)
        val iconView: ImageView = itemView.findViewById(R.id.imgIcon)

        init {
            itemView.setOnClickListener(this) }

        override fun onClick(view: View) {
            // A package without a launch intent does nothing on click.
            packageManager.getLaunchIntentForPackage(filteredPackages[bindingAdapterPosition].packageName)
                ?.let { activity.startActivity(it) }
        }

        private fun highlightMatches(textView: TextView, text: String, filter: String?) {
            textView.text = text
            var startPos = 0
            if (!filter.isNullOrEmpty()) {
                // The lambda is called as the loop condition with an empty body, so it works like
                // a do-while. For "Calculator Cal" and "cal", spans cover 0..3, then 11..14, then
                // the search ends at -1.
                while ({
                    val searchPos = text.lowercase(Locale.getDefault()).indexOf(filter, startPos)
                    if (searchPos >= 0 && startPos < text.lowercase(Locale.getDefault()).length) {
                        // Rebuilt from the current text so that the spans of earlier matches stay.
                        val sp = SpannableString(textView.text)
                        sp.setSpan(ForegroundColorSpan(Color.BLUE), searchPos, searchPos + filter.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        textView.text = sp
                        startPos = searchPos + filter.length
                        true
                    } else false
                }()) {}
            }
        }

        fun bind(packageInfo: PackageInfo) {
            // Shows the package name until its label is cached.
            bindName(labelCache[packageInfo.packageName] ?: packageInfo.packageName, query)
            // A null icon clears the image that a recycled holder kept from its previous package.
            iconView.setImageDrawable(iconCache[packageInfo.packageName])

            if (iconCache[packageInfo.packageName] == null)
                executor.submit(LoadAppTask(this, packageInfo))

            // Integer division, so 150 000 ms shows as "2 min".
            explanationView.text = "${(activity.usageStats?.get(packageInfo.packageName)?.totalTimeInForeground ?: 0) / 60 / 1000} min"
        }

        fun bindName(name: String, query: String?) {
            highlightMatches(nameView, name, query)
        }
    }

    inner class LoadAppTask(private val holder: AppViewHolder, private val packageInfo: PackageInfo) : Runnable {
        override fun run() {
            // Allows one second attempt after an OutOfMemoryError.
            var retry = true

            while (true) {
                try {
                    val label = labelCache[packageInfo.packageName] ?: packageInfo.applicationInfo.loadLabel(packageManager).toString()
                    val icon = packageInfo.applicationInfo.loadIcon(packageManager)
                    labelCache[packageInfo.packageName] = label
                    iconCache[packageInfo.packageName] = icon
                    // Views are touched only through the handler, whose thread is the one that
                    // built the adapter. A recycled holder that shows another package by now is
                    // left to that package's own task.
                    handler.post {
                        // A holder that is no longer bound has position -1, so getOrNull gives
                        // null and nothing is updated.
                        if (filteredPackages.getOrNull(holder.bindingAdapterPosition)?.packageName == packageInfo.packageName) {
                            holder.bindName(label, query)
                            holder.iconView.setImageDrawable(icon) }
                    }
                } catch (e: OutOfMemoryError) {
                    // Clearing both caches frees memory before the retry. Until labels reload, a
                    // query filter skips the affected packages.
                    iconCache.clear()
                    labelCache.clear()
                    if (!retry)
                        break
                    retry = false
                    continue
                }
                break
            }
        }
    }
}
