/*
 * Steps through the strings in tutorial_steps, one per tap of the next button. Each step is faded
 * in with the timing read from remote config, and the button's label changes on the last step. A
 * tap on the last step opens Home. For a first open, the ad flag is decided from the elapsed time
 * since the fragment was constructed.
 */
package unnamed

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.all.social.video.downloader.R
import org.json.JSONException
import org.json.JSONObject

/** The tutorial: its steps fade in as first_tut_anim_config says; the last one opens Home. */
class TutorialFragment : BaseFragment() {
    /**
     * Index into tutorial_steps; it starts at the first string each time a new fragment is made.
     */
    private var step = 0
    /**
     * Taken when the fragment object is constructed, not when its view is shown.
     */
    private val openedAt = SystemClock.elapsedRealtime()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tutorial, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.tutorial_next).setOnClickListener { next(view) }
        showStep(view)
    }

    private fun showStep(view: View) {
        val steps = resources.getStringArray(R.array.tutorial_steps)
        // Missing or invalid JSON falls back to an empty object, so the 1000 ms delay and the 800
        // ms fade below apply.
        val anim = try {
            JSONObject(RemoteConfig.getString("first_tut_anim_config"))
        } catch (e: JSONException) {
            JSONObject()
        }
        val text = view.findViewById<TextView>(R.id.tutorial_text)
        text.text = steps[step]
        text.alpha = 0f
        // Every step restarts from alpha 0 and waits the whole delay again.
        text.animate().alpha(1f).setStartDelay(anim.optLong("delay", 1000L)).setDuration(anim.optLong("fade_duration", 800L))
        view.findViewById<Button>(R.id.tutorial_next)
            .setText(if (step == steps.size - 1) R.string.tutorial_done else R.string.tutorial_next)
    }

    private fun next(view: View) {
        // With 4 steps, taps on steps 0, 1 and 2 advance; only the tap on step 3 leaves.
        if (step < resources.getStringArray(R.array.tutorial_steps).size - 1) {
            step++
            showStep(view)
            return
        }
        val activity = mainActivity ?: return
        val args = requireArguments()
        val firstOpen = args.getBoolean("isFirstOpen")
        // The interstitial after the first tutorial comes only once timeCheckShowInters ms have passed.
        val ads = firstOpen && RemoteConfig.getBoolean("show_inters_after_first_tut") &&
            SystemClock.elapsedRealtime() - openedAt >= args.getLong("timeCheckShowInters")
        activity.openHomeFragment("", ads, firstOpen)
    }
}
