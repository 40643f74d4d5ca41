/*
 * Drives the app under Robolectric. start creates the manifest's providers, then runs one or more
 * launches. Each launch builds the intent Android would send, resolves it to an activity, and
 * brings that activity up. It plays the loads of its web views and advances the main looper in
 * quarter-second steps. show is called after every step and on every fragment resume, and only a
 * changed screen description is printed and drawn. The last and shots fields carry over from one
 * launch to the next.
 */
package com.video.downloader

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the app as Android would, through its manifest (the
 * launcher, a shared text link, or the login screen), runs the main looper for the time asked,
 * and prints each screen it shows with its visible texts, drawing it to a PNG.
 * Properties: start.link (shared on the last launch), start.login, start.seconds, start.launches,
 * start.out, start.data (a folder the stand-in server answers from).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Created by start before any launch; defaults to target/start.
     */
    private val out = File(System.getProperty("start.out", "target/start"))
    /**
     * Shared by all launches, so the PNGs of a later launch don't overwrite earlier ones.
     */
    private var shots = 0

    @Test
    fun start() {
        // Only when start.data is set; otherwise the app reaches whatever addresses it is given.
        System.getProperty("start.data")?.let { unnamed.stubserver.LocalServer.startForApp(File(it)) }
        out.mkdirs()
        // Android creates the manifest's content providers when the app's process starts.
        val app = RuntimeEnvironment.getApplication()
        // A manifest with no providers gives null, and nothing is created.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // A link is shared to an app that was opened once before, as a user would.
        val launches = System.getProperty("start.launches", if (System.getProperty("start.link") != null) "2" else "1").toInt()
        // Only the last launch gets the shared link; earlier ones start from the launcher.
        for (number in 1..launches) launch(number, number == launches)
    }

    private fun launch(number: Int, last: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("start.link")?.takeIf { last }
        val login = System.getProperty("start.login")
        // A login address wins over a link and applies to every launch.
        val intent = when {
            login != null -> Intent().setClassName(app, "com.video.downloader.activity.LoginActivity").putExtra("load_url", login)
            link != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link).setPackage(app.packageName)
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }
        // Picks the manifest's handler for the intent; the test fails if none matches.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        println("== launch $number: ${intent.action ?: ""} ${target.name}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(target.name) as Class<Activity>
        // The explicit class keeps the built activity the same one that was resolved.
        val controller = Robolectric.buildActivity(cls, intent.setClassName(app, target.name))
        val activity = controller.get()
        // Screens that pass within one run of the looper are shown as they resume.
        (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Registered before setup, so fragments resumed while the activity is created are
            // captured. The false means fragments nested in fragments are not watched.
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = show(activity)
        }, false)
        // Takes the activity through create, start and resume, and makes it visible.
        controller.setup()
        // Runs once, after setup; web views added later are not played.
        loadPages(activity.window.decorView)
        // start.seconds of 12 gives 48, so the loop runs 49 times and covers about 12.25 seconds
        // of looper time.
        val steps = System.getProperty("start.seconds", "12").toDouble() * 4
        for (step in 0..steps.toInt()) {
            show(activity)
            // Moves Robolectric's clock for posted and delayed work. The real sleep then gives
            // threads off the main looper time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(250)
            if (activity.isFinishing) {
                println("-- the activity finished")
                break
            }
        }
        // Ends the lifecycle before the next launch builds its own activity.
        controller.pause().stop().destroy()
    }

    /**
     * Shared by launches, so a next launch that opens on an identical screen is not printed again.
     */
    private var last = ""

    /** Robolectric's web view loads nothing: play the page load, as the web view would. */
    private fun loadPages(view: View) {
        if (view is WebView) {
            // A view that never loaded a URL is skipped.
            val url = shadowOf(view).lastLoadedUrl ?: return
            // Order of a real load: started, progress 100, finished; the login chrome client hides
            // its progress layout at 100.
            shadowOf(view).webViewClient?.onPageStarted(view, url, null)
            shadowOf(view).webChromeClient?.onProgressChanged(view, 100)
            shadowOf(view).webViewClient?.onPageFinished(view, url)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) loadPages(view.getChildAt(i))
    }

    private fun show(activity: Activity) {
        val screen = describe(activity)
        // Unchanged text and fragments mean no print and no new PNG.
        if (screen == last) return
        last = screen
        println(screen)
        draw(activity)
    }

    private fun describe(activity: Activity): String {
        val roots = ArrayList<View>()
        roots.add(activity.window.decorView)
        val tags = ArrayList<String>()
        if (activity is FragmentActivity) {
            for (fragment in activity.supportFragmentManager.fragments) {
                tags.add(fragment.tag ?: fragment.javaClass.simpleName)
                // A dialog has its own window, outside the activity's decor view, so its root is
                // added separately.
                if (fragment is DialogFragment) fragment.dialog?.window?.decorView?.let { roots.add(it) }
            }
        }
        val texts = ArrayList<String>()
        roots.forEach { collect(it, texts) }
        return "screen ${activity.javaClass.simpleName} ${tags}\n  texts: ${texts.joinToString(" | ")}"
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // A hidden or gone view drops its whole subtree, even children marked visible.
        if (view.visibility != View.VISIBLE) return
        // Newlines are flattened so each screen's texts stay on one line.
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString().replace("\n", " "))
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }

    private fun draw(activity: Activity) {
        val size = activity.resources.displayMetrics
        // One bitmap of the display's size holds the window and every dialog drawn over it.
        val bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val dialogs = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            .mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView }
        for (root in listOf(activity.window.decorView) + dialogs) {
            val exact = root === activity.window.decorView
            // The activity window fills the display exactly; a dialog measures to its own size
            // within it.
            val mode = if (exact) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
            root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, mode), View.MeasureSpec.makeMeasureSpec(size.heightPixels, mode))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            // Dialogs are drawn centred over a dimmed window, as Android shows them.
            canvas.save()
            if (!exact) {
                // Dims everything drawn so far with black at 0x99 of 255 alpha, about 60%.
                canvas.drawColor(0x99000000.toInt())
                // A 1080-pixel-wide display and an 800-pixel dialog give a shift of 140 on the
                // left.
                canvas.translate((size.widthPixels - root.measuredWidth) / 2f, (size.heightPixels - root.measuredHeight) / 2f)
            }
            root.draw(canvas)
            canvas.restore()
        }
        // The pre-increment names the first file screen-1.png.
        val file = File(out, "screen-${++shots}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  drawn: $file")
    }
}
