/*
 * Builds the quit prompt: a message, a frame where the quit_app native ad is requested, a quit
 * button that finishes the host activity and a cancel button that only dismisses.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R

/** Asks before quitting; it holds the quit_app native ad. */
class QuitConfirmDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adFrame = FrameLayout(requireContext())
        // The frame goes to the ad helper first and then becomes the dialog's view.
        AppAdsLifecycle.showNativeAdInFrame(requireActivity(), adFrame, "quit_app")
        return AlertDialog.Builder(requireContext()).setMessage(R.string.quit_message).setView(adFrame)
            .setPositiveButton(R.string.quit) { _, _ -> activity?.finish() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> dismiss() }
            .create()
    }
}
