package com.video.downloader.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.all.social.video.downloader.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.ParserUtils
import unnamed.QuitConfirmDialog
import unnamed.SettingsFragment
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityScreensTest {
    /** Tags of the screens whose views were made, in order. */
    private val shown = ArrayList<String?>()
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun idle(secs: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))

    private fun launch(): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN))
        c.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: Bundle?) {
                shown.add(f.tag)
            }
        }, false)
        return c.setup()
    }

    private fun screen(a: MainActivity): Fragment = a.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun prefs() = ParserUtils.prefs(RuntimeEnvironment.getApplication())

    @Test
    fun firstLaunchWalksLanguageTutorialHomeAndSecondLaunchGoesHome() {
        val first = launch()
        idle(11)
        val a = first.get()
        assertEquals(listOf("FragmentLoading", "SelectLanguageFragment"), shown)
        val list = screen(a).requireView().findViewById<ListView>(R.id.language_list)
        list.performItemClick(null, 4, 4L)
        idle(1)
        assertEquals("pt-BR", prefs().getString("pref_language_code", ""))
        assertEquals("FragmentTutorial", screen(a).tag)
        repeat(3) {
            screen(a).requireView().findViewById<View>(R.id.tutorial_next).performClick()
            idle(2)
        }
        assertEquals(listOf("FragmentLoading", "SelectLanguageFragment", "FragmentTutorial", "FragmentHome"), shown)
        first.pause().stop().destroy()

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
        prefs().edit().putInt("pref_theme_color", 3).putBoolean("pref_dark_mode", true).commit()
        val c = launch()
        idle(1)
        val a = c.get()
        val value = TypedValue()
        a.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
        assertEquals(0xFF6A1B9A.toInt(), value.data)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun backFromSettingsLandsOnHomeAndBackOnHomeAsksBeforeQuitting() {
        prefs().edit().putString("pref_language_code", "en").commit()
        val a = launch().get()
        idle(6)
        assertEquals("FragmentHome", screen(a).tag)
        a.navigateToFragment(SettingsFragment(), "FragmentSettings")
        idle(1)
        assertEquals("FragmentSettings", screen(a).tag)
        a.onBackPressed()
        idle(1)
        assertEquals("FragmentHome", screen(a).tag)

        Firebase.remoteConfig.setDefaultsAsync(mapOf("exit_confirm_popup" to true))
        try {
            a.onBackPressed()
            idle(1)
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
}
