/*
 * Opens the private app_settings preferences and sets an ImageView to the logo for a source name.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.widget.ImageView
import com.all.social.video.downloader.R

/** The app's settings file and the source logos. */
object ParserUtils {
    @JvmStatic
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun bindSourceIcon(source: String?, view: ImageView) {
        // Matching is exact, so null, "Facebook" or any name outside the five listed gets the
        // default logo.
        view.setImageResource(
            when (source) {
                "facebook" -> R.drawable.logo_facebook
                "twitter" -> R.drawable.logo_twitter
                "tiktok" -> R.drawable.logo_tiktok
                "instagram" -> R.drawable.logo_instagram
                "threads" -> R.drawable.logo_threads
                else -> R.drawable.logo_media_source_default
            }
        )
    }
}
