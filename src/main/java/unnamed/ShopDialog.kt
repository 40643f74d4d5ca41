/*
 * Builds an alert dialog offering the remove-ads product. The message carries the price from the
 * activity's billing manager, and the buy button starts that manager's purchase flow.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

/** Offers the remove-ads product at its price. */
class ShopDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The host must be a MainActivity; any other host fails the cast.
        val activity = requireActivity() as MainActivity
        // With no billing manager, the price shows as empty and the buy button does nothing.
        val billing = activity.billingManager
        return AlertDialog.Builder(activity)
            .setTitle(R.string.shop_title)
            .setMessage(getString(R.string.shop_message, billing?.symbolizedPrice ?: ""))
            .setPositiveButton(R.string.shop_buy) { _, _ -> billing?.launchRemoveAdsFlow(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
