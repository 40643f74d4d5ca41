/*
 * Drives MainActivity through its screen flow: first and returning launches, settings, language,
 * theme, idle reload, the notification permission and the rating prompt. A fragment lifecycle
 * callback registered before setup records each screen's tag as its view is made, giving an
 * ordered trace that tests compare against. The main looper's clock is moved forward by fixed
 * seconds so timed screen changes, such as the loading screen and tutorial steps, happen without
 * real waiting. Preferences read through ParserUtils carry language, theme and mode between
 * launches, and remote config defaults switch the quit prompt and the idle reload on.
 */
package com.video.downloader.activity

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.content.pm.PackageManager
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.all.social.video.downloader.R
import com.google.firebase.Firebase
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import unnamed.DownloadedHistoryFragment
import unnamed.DownloadListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AnalyticsHelper
import unnamed.IdleTimeout
import unnamed.ParserUtils
import unnamed.QuitConfirmDialog
import unnamed.SettingsFragment
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityScreensTest {
    /** Tags of the screens whose views were made, in order. */
    private val shown = ArrayList<String?>()
    /**
     * Picking languages can change the default locale, so it is kept here and put back after each
     * test.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * idleFor advances the main looper's clock by the given seconds and runs delayed posts that
     * fall due within it; no real time passes.
     */
    private fun idle(secs: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))

    private fun launch(): ActivityController<MainActivity> {
        // ACTION_MAIN with no extras, as a launcher sends it, so no shared link comes with the
        // launch.
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN))
        // Registered on the controller's instance before setup, so the screens added during create
        // are already recorded; false limits it to this manager's fragments, leaving out child
        // fragments.
        c.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: Bundle?) {
                shown.add(f.tag)
            }
        }, false)
        return c.setup()
    }

    /**
     * The current screen is whichever fragment fills the container; it throws if there is none.
     */
    private fun screen(a: MainActivity): Fragment = a.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** A returning user's launch, settled on Home. */
    private fun home(): ActivityController<MainActivity> {
        // A stored language code makes the launch go Loading then Home instead of to the language
        // picker, as the first test shows; six seconds lets the loading screen pass.
        prefs().edit().putString("pref_language_code", "en").commit()
        return launch().also { idle(6) }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun settings(a: MainActivity, id: Int): View {
        // Opens settings only when it is not already showing, so repeated calls don't stack
        // further settings screens.
        if (screen(a) !is SettingsFragment) a.navigateToFragment(SettingsFragment(), "FragmentSettings")
        idle(1)
        return screen(a).requireView().findViewById(id)
    }

    /** App code reads the real System.currentTimeMillis, so the pause mark is moved back past the idle time. */
    private fun pastIdle() {
        // The mark is set on pause, so this must follow a pause or the !! throws; moving it back
        // 61 seconds makes the next resume look more than the 60-second limit set in the idle
        // test.
        IdleTimeout.pausedAt = IdleTimeout.pausedAt!! - 61_000L
    }

    private fun prefs() = ParserUtils.prefs(RuntimeEnvironment.getApplication())

    @Test
    fun firstLaunchWalksLanguageTutorialHomeAndSecondLaunchGoesHome() {
        val first = launch()
        // Eleven seconds lets the first launch pass the loading screen and settle on the language
        // picker.
        idle(11)
        val a = first.get()
        assertEquals(listOf("FragmentLoading", "SelectLanguageFragment"), shown)
        val list = screen(a).requireView().findViewById<ListView>(R.id.language_list)
        // Position 4 of the picker is expected to store pt-BR and move on to the tutorial.
        list.performItemClick(null, 4, 4L)
        idle(1)
        assertEquals("pt-BR", prefs().getString("pref_language_code", ""))
        assertEquals("FragmentTutorial", screen(a).tag)
        // Three taps on next, each followed by two seconds of idle, walk the tutorial through to
        // Home.
        repeat(3) {
            screen(a).requireView().findViewById<View>(R.id.tutorial_next).performClick()
            idle(2)
        }
        assertEquals(listOf("FragmentLoading", "SelectLanguageFragment", "FragmentTutorial", "FragmentHome"), shown)
        first.pause().stop().destroy()

        // The language stored on the first launch persists, so the second launch skips the picker
        // and tutorial.
        shown.clear()
        val second = launch()
        idle(6)
        assertEquals(listOf("FragmentLoading", "FragmentHome"), shown)
        // Without exit_confirm_popup, back on Home finishes.
        second.get().onBackPressed()
        assertTrue(second.get().isFinishing)
    }

    @Test
    fun storedThemeAndDarkModeApply() {
        // Theme index 3 must give the colorPrimary value asserted below, and dark mode must set
        // both the default night mode and this activity's configuration.
        prefs().edit().putInt("pref_theme_color", 3).putBoolean("pref_dark_mode", true).commit()
        val c = launch()
        idle(1)
        val a = c.get()
        val value = TypedValue()
        a.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
        assertEquals(0xFF6A1B9A.toInt(), value.data)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Checks the activity's own resources as well as the delegate setting, so the night mode
        // must really be applied to this activity.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun backFromSettingsLandsOnHomeAndBackOnHomeAsksBeforeQuitting() {
        val a = home().get()
        assertEquals("FragmentHome", screen(a).tag)
        a.navigateToFragment(SettingsFragment(), "FragmentSettings")
        idle(1)
        assertEquals("FragmentSettings", screen(a).tag)
        a.onBackPressed()
        idle(1)
        assertEquals("FragmentHome", screen(a).tag)

        // Turns the quit prompt on through a remote config default; the finally block turns it off
        // again so other tests keep a plain back press that finishes.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("exit_confirm_popup" to true))
        try {
            a.onBackPressed()
            idle(1)
            // The negative button must close the prompt and keep the app; the positive one,
            // further down, must finish it.
            var dialog = a.supportFragmentManager.findFragmentByTag("PopupConfirmQuit") as QuitConfirmDialog
            (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle(1)
            assertFalse(a.isFinishing)
            a.onBackPressed()
            idle(1)
            dialog = a.supportFragmentManager.findFragmentByTag("PopupConfirmQuit") as QuitConfirmDialog
            (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle(1)
            assertTrue(a.isFinishing)
        } finally {
            Firebase.remoteConfig.setDefaultsAsync(mapOf("exit_confirm_popup" to false))
        }
    }

    @Test
    fun pickedLanguageShowsSettingsAndHomeInItAndARelaunchKeepsIt() {
        var a = home().get()
        // Reads from whichever screen is current, so the same helper serves both settings and
        // Home.
        fun text(id: Int) = screen(a).requireView().findViewById<TextView>(id).text.toString()
        // choose returns the list position to pick, or null to leave the picker with back without
        // choosing.
        fun pick(choose: (ListView) -> Int?) {
            settings(a, R.id.settings_language).performClick()
            idle(1)
            val list = screen(a).requireView().findViewById<ListView>(R.id.language_list)
            val at = choose(list)
            if (at == null) a.onBackPressed() else list.performItemClick(null, at, at.toLong())
            idle(1)
        }
        // Finds the row showing the language's name as written in that language; first throws if
        // no row matches.
        fun pick(tag: String) = pick { list -> (0 until list.count).first { list.getItemAtPosition(it) == Locale.forLanguageTag(tag).let { l -> l.getDisplayName(l) } } }
        // Every language but English (the first) has its own texts.
        for (i in 1 until 12) {
            pick { i }
            assertNotEquals("Language", text(R.id.settings_language))
        }
        pick("fr")
        // Backing out of the picker without choosing must keep French.
        pick { null }
        assertEquals("Langue", text(R.id.settings_language))
        pick("ar")
        // Arabic is written right to left, so the settings view must flip its layout direction.
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen(a).requireView().layoutDirection)
        a.onBackPressed()
        idle(1)
        // After back, Home must show its settings label in the picked language.
        assertEquals("الإعدادات", text(R.id.settings_button))
        pick("ja")
        a.onBackPressed()
        idle(1)
        // Japanese is left to right, so the direction must switch back.
        assertEquals(View.LAYOUT_DIRECTION_LTR, screen(a).requireView().layoutDirection)
        a.finish()
        // A fresh launch after finishing must still use the stored Japanese choice.
        a = launch().also { idle(6) }.get()
        assertEquals("設定", text(R.id.settings_button))
        pick("en")
        assertEquals("Language", text(R.id.settings_language))
    }

    @Test
    fun resumeAfterIdleReloadsUnlessALinkCame() {
        val c = home()
        // Sets the idle limit to 60 seconds; pastIdle then puts the pause mark beyond it.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("reload_app_when_idle_time" to 60L))
        c.pause().stop()
        pastIdle()
        shown.clear()
        // A resume past the limit must show the reload screen and then Home.
        c.start().resume()
        idle(6)
        assertEquals(listOf("FragmentReloadApp", "FragmentHome"), shown)

        c.pause().stop()
        pastIdle()
        shown.clear()
        // A shared link delivered with the resume must keep Home and skip the reload screen.
        c.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.invalid/v/1"))
        c.start().resume()
        idle(1)
        assertEquals("FragmentHome", screen(c.get()).tag)
        assertFalse("FragmentReloadApp" in shown)
    }

    @Test
    fun notificationsOffAsksOnResumeAndAGrantTurnsThemOn() {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // With notifications off, the resume in home() must request the notification permission.
        shadowOf(nm).setNotificationsEnabled(false)
        val a = home().get()
        val request = shadowOf(a).lastRequestedPermission
        // The grant is replayed below with this same request code and permission list.
        assertEquals(1001, request.requestCode)
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), request.requestedPermissions.toList())
        // Until granted, the download notification preference must be off.
        assertFalse(prefs().getBoolean("pref_noti5_download", true))
        // Robolectric delivers no permission result by itself, so the callback is called directly
        // with a grant.
        a.onRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(prefs().getBoolean("pref_noti5_download", false))
    }

    @Test
    fun settingsEntriesTakeEffect() {
        val c = home()
        settings(c.get(), R.id.settings_privacy).performClick()
        // nextStartedActivity takes the intent the privacy entry started, which must view the
        // configured privacy address.
        val view = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://privacy.example", view.dataString)
        settings(c.get(), R.id.settings_remove_ads).performClick()
        // Under Robolectric the remove-ads entry is expected to show the billing-not-supported
        // toast.
        assertEquals(c.get().getString(R.string.message_billing_not_support), ShadowToast.getTextOfLatestToast())

        // Setting the box's checked state, not clicking it, must still save dark mode and apply
        // it.
        settings(c.get(), R.id.settings_dark_mode).let { (it as CheckBox).isChecked = true }
        idle(1)
        assertTrue(prefs().getBoolean("pref_dark_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        settings(c.get(), R.id.settings_layout).performClick()
        // Picking position 1 in the layout dialog must make the history screen's adapter use
        // layout mode 1.
        latestDialog().listView.performItemClick(null, 1, 1L)
        c.get().navigateToFragment(DownloadedHistoryFragment(), "FragmentDownloadedHistory", false)
        idle(1)
        val list = c.get().findViewById<RecyclerView>(R.id.download_history_list)
        assertEquals(1, (list.adapter as DownloadListAdapter).layoutMode)

        settings(c.get(), R.id.settings_theme).performClick()
        // Theme position 5 must be stored as 5, and the running activity's primary color must
        // change to match.
        latestDialog().listView.performItemClick(null, 5, 5L)
        idle(1)
        assertEquals(5, prefs().getInt("pref_theme_color", 0))
        val value = TypedValue()
        c.get().theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
        assertEquals(0xFF00838F.toInt(), value.data)
    }

    @Test
    fun tutorialOfferedFromADialogDismissesItAndOpensTheTutorial() {
        val a = home().get()
        settings(a, R.id.settings_tutorial).performClick()
        idle(1)
        val dialog = latestDialog()
        // Confirming the tutorial offer must both close the dialog and switch to the tutorial
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1)
        assertFalse(dialog.isShowing)
        assertEquals("FragmentTutorial", screen(a).tag)
    }

    @Test
    fun backOnHomeAsksForARatingOnceInTwoDays() {
        // Sets one app open here and two downloads below, the counters the rating check is
        // expected to read.
        AnalyticsHelper.appOpenCount = 1
        val a = home().get()
        // FakeReviewManager supplies a ReviewInfo without Play services, so the review helper has
        // one to launch.
        a.reviewHelper!!.reviewInfo = FakeReviewManager(a).requestReviewFlow().result
        AnalyticsHelper.putLong("download_count", 2)
        // The first back press on Home must show the rating dialog instead of finishing.
        a.onBackPressed()
        idle(1)
        val rating = a.supportFragmentManager.findFragmentByTag("FragmentRating") as DialogFragment
        rating.dismiss()
        idle(1)
        // A second back within the two days must not show the dialog again and must finish the
        // app.
        a.onBackPressed()
        idle(1)
        assertNull(a.supportFragmentManager.findFragmentByTag("FragmentRating"))
        assertTrue(a.isFinishing)
    }
}
