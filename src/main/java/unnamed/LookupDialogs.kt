/*
 * Two lookup dialogs: a bare spinner, and a sheet that lists each found item as a button labelled
 * with its quality (or "-"), file type and title. A pick compares the day's count with
 * free_daily_download, then either starts the download or opens the shop.
 */
package unnamed

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

/** The spinner shown while a link is looked up. */
class IndicatorProgressDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(requireContext())
}

/** The media a lookup found, one button each; a pick starts its download. */
class DownloadBottomSheet : DialogFragment() {
    /**
     * Set before the sheet is shown; a sheet the system recreates starts with the empty default.
     */
    var items: List<DownloadItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        list.addView(TextView(context).apply { setText(R.string.lookup_choose) })
        for (item in items) {
            list.addView(Button(context).apply {
                text = getString(R.string.lookup_item, item.quality.ifEmpty { "-" }, item.fileType, item.title)
                setOnClickListener { pick(activity as MainActivity, item) }
            })
        }
        return list
    }

    /** Past the day's free downloads, only an active purchase starts one; else the shop opens. */
    private fun pick(activity: MainActivity, item: DownloadItem) {
        // With free_daily_download at 3, a pick once the count is 3 needs an active purchase; a
        // null billingManager counts as none.
        if (DownloadStats.dailyDownloadCount >= RemoteConfig.getLong("free_daily_download") &&
            activity.billingManager?.hasActivePurchase() != true
        ) {
            activity.openShopDialog(item)
        } else {
            activity.startDownload(item, true)
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists once it starts, so the gravity is set here to pin it to the
        // bottom.
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }
}
