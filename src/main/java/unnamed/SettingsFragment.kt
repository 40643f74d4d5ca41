/*
 * Builds the settings screen by wiring listeners onto the views of fragment_settings. Each choice
 * is written to the preferences that ParserUtils.prefs returns, and some also act at once: the
 * theme recreates the activity, dark mode switches the app's night mode, and turning notifications
 * on may ask for a permission. Every listener captures the MainActivity taken when the view is
 * created, so nothing is wired while the fragment has none.
 */
package unnamed

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.all.social.video.downloader.R

/** Settings: theme colour, downloads layout, dark mode, language, download notifications, privacy, remove ads, tutorial. */
class SettingsFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a MainActivity the view stays on screen, but none of its rows or boxes respond.
        val activity = mainActivity ?: return
        val prefs = ParserUtils.prefs(activity)
        view.findViewById<View>(R.id.settings_theme).setOnClickListener {
            // Offers 12 items, each formatted from theme_item with its index 0 to 11, and stores
            // the picked index; the fifth item stores 4.
            AlertDialog.Builder(activity).setTitle(R.string.settings_theme)
                .setItems(Array(12) { getString(R.string.theme_item, it) }) { _, which ->
                    prefs.edit().putInt("pref_theme_color", which).apply()
                    // Rebuilds the activity and this screen, so whatever reads pref_theme_color
                    // while being created sees the new index.
                    activity.recreate()
                }.show()
        }
        // The downloads screen's layout mode: list, grid, grid with details.
        view.findViewById<View>(R.id.settings_layout).setOnClickListener {
            // Stores the position picked in download_layouts; nothing on this screen is redrawn.
            AlertDialog.Builder(activity).setTitle(R.string.settings_layout)
                .setItems(R.array.download_layouts) { _, which -> prefs.edit().putInt("pref_download_layout_mode", which).apply() }
                .show()
        }
        // The box is checked before its listener is attached, so showing the saved value writes
        // nothing back.
        val dark = view.findViewById<CheckBox>(R.id.settings_dark_mode)
        dark.isChecked = prefs.getBoolean("pref_dark_mode", false)
        dark.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("pref_dark_mode", on).apply()
            // Applies app-wide through AppCompat, which recreates the activities that are running;
            // the stored flag is written first.
            AppCompatDelegate.setDefaultNightMode(if (on) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }
        view.findViewById<View>(R.id.settings_language).setOnClickListener { activity.openLanguageSelection(true, false) }
        val noti = view.findViewById<CheckBox>(R.id.settings_notifications)
        // Off by default. As with dark mode, the value is shown before the listener exists.
        noti.isChecked = prefs.getBoolean("pref_noti5_download", false)
        noti.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("pref_noti5_download", on).apply()
            // The permission's answer comes to MainActivity.onRequestPermissionsResult (code 1001).
            if (on && CompatChecks.isPostNotificationsSupported() && ContextCompat.checkSelfPermission(activity, POST) != PackageManager.PERMISSION_GRANTED) {
                // The preference stays on whatever the permission answer is. The request is made
                // only on API 33 and later, and only while the permission is not yet granted.
                ActivityCompat.requestPermissions(activity, arrayOf(POST), 1001)
            }
        }
        view.findViewById<View>(R.id.settings_privacy).setOnClickListener {
            // The address comes from remote config at each tap and is not checked here.
            ActivityLauncher.start(activity, Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("privacy_url"))))
        }
        view.findViewById<View>(R.id.settings_remove_ads).setOnClickListener { activity.openShopDialog(null) }
        // Shows the same tutorial-offer dialog at once, on the activity captured above.
        view.findViewById<View>(R.id.settings_tutorial).setOnClickListener { MainActivityRunnable(activity, 1).run() }
    }

    private companion object {
        /**
         * Spelled out as a string and used both for the check and for the request.
         */
        const val POST = "android.permission.POST_NOTIFICATIONS"
    }
}
