/*
 * Connects downloads to the UI. The dialog asks before a download over mobile data, and on OK runs
 * a callback that enqueues the item and may show an interstitial. DownloadStats keeps a per-day
 * pick count in the analytics preferences. The downloads screen builds a RecyclerView whose
 * DownloadListAdapter is refilled from the manager's itemsState on every change, keeping only
 * DownloadItem entries, and it asks for a publish so the list fills without waiting for a download
 * event.
 */
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

/** Asks before a download over mobile data; OK runs the callback. */
class CellularDownloadDialog(
    private val item: DownloadItem? = null,
    private val callback: CellularDownloadCallback? = null
) : DialogFragment() {
    /**
     * Item and callback default to null, so a dialog the system rebuilds without them still shows
     * the message, with no title, and its OK does nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(item?.title)
        .setMessage(R.string.cellular_download_message)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok) { _, _ -> callback?.invoke() }
        .create()
}

/** Enqueues the item and, for a first download, offers the interstitial. */
class CellularDownloadCallback(
    private val manager: DownloadManager,
    private val item: DownloadItem,
    private val activity: MainActivity,
    private val firstDownload: Boolean
) : UnitCallback {
    override fun invoke() {
        manager.enqueue(item, false)
        // The enqueue above runs either way; while the stored items are still loading, it only
        // parks the item in pendingItems.
        if (firstDownload) AppAdsLifecycle.showInterstitialAd(activity, "enqueue_download")
    }
}

/** The day's download count and the download events. */
object DownloadStats {
    /**
     * The key is a local yyyyMMdd string, so the count resets by calendar day, not 24 hours after
     * the last pick.
     */
    private fun today() = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString()

    /** Today's picks; it starts again from 0 on a new day. */
    var dailyDownloadCount: Long
        get() = if (AnalyticsHelper.preferences.getString("daily_download_day", "") == today())
            /**
             * A stored day other than today means the count belongs to an earlier day, so 0 is
             * returned without clearing it; the next set overwrites both.
             */
            AnalyticsHelper.getCount("daily_download_count") else 0L
        set(value) {
            // Writing the day with the count in one edit keeps them paired: setting 5 on a new day
            // stores that day and 5, replacing the old total.
            AnalyticsHelper.preferences.edit().putString("daily_download_day", today())
                .putLong("daily_download_count", value).apply()
        }

    @JvmStatic
    fun logDownloadLink(event: String, url: String, source: String, extra: String?) {
        AnalyticsHelper.logEvent(Bundle().apply {
            putString("url", url)
            putString("source", source)
            // A null extra is left out of the bundle rather than stored as null.
            if (extra != null) putString("extra", extra)
        }, event)
    }
}

/** The downloads screen: running downloads, then the finished ones, in the layout mode of the settings. */
class DownloadedHistoryFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { id = R.id.download_history_list }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view as RecyclerView
        val manager = AppContext.getInstance().getDownloadManager()
        // Mode 0 is used when the setting was never saved.
        val mode = ParserUtils.prefs(list.context).getInt("pref_download_layout_mode", 0)
        val adapter = DownloadListAdapter(manager, list, mode, true)
        list.adapter = adapter
        manager.itemsState.observe(viewLifecycleOwner) { items ->
            val wasEmpty = adapter.items.isEmpty()
            adapter.items.clear()
            adapter.items.addAll((items as List<*>).filterIsInstance<DownloadItem>())
            // The layout manager is rebuilt only on the first fill or when the list turns empty or
            // non-empty, so progress updates keep the current one.
            if (list.layoutManager == null || wasEmpty != adapter.items.isEmpty()) adapter.configureLayoutManager()
            adapter.updateDisplayList()
        }
        // Asks the manager to rebuild and post its list now, so the screen gets current contents
        // even if no download changes.
        manager.publish()
    }
}
