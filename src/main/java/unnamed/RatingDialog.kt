/*
 * Shows the rating prompt and logs each choice as popup_rating, with a phase of rate or later.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.all.social.video.downloader.R
import com.google.android.play.core.review.ReviewManagerFactory

/** Asks for a rating; "rate" opens the store's review flow when review info is held. */
class RatingDialog(private val reviewHelper: ReviewHelper? = null) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.rating_title)
        .setMessage(R.string.rating_message)
        .setPositiveButton(R.string.rating_rate) { _, _ -> rate() }
        .setNegativeButton(R.string.rating_later) { _, _ -> log("later") }
        .create()

    private fun rate() {
        log("rate")
        // With no helper or no held review info, the dialog is only dismissed; otherwise the Play
        // review flow starts with that info.
        val info = reviewHelper?.reviewInfo ?: return dismiss()
        ReviewManagerFactory.create(requireContext()).launchReviewFlow(requireActivity(), info)
    }

    /**
     * Both buttons share one event name; only the phase value tells them apart.
     */
    private fun log(phase: String) = AnalyticsHelper.logEvent(Bundle().apply { putString("phase", phase) }, "popup_rating")
}
