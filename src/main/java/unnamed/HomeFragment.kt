package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.all.social.video.downloader.R
import com.video.downloader.activity.LoginActivity
import java.util.concurrent.Executors

/** What the login screen hands back (resultCode) to MultiTypeDispatcher.onActivityResult. */

/** The views of fragment_home. */
class HomeBinding(root: View) {
    @JvmField val linkInput: EditText = root.findViewById<EditText>(R.id.link_input)!!
    @JvmField val downloadButton: Button = root.findViewById<Button>(R.id.download_button)!!
    @JvmField val message: TextView = root.findViewById<TextView>(R.id.lookup_message)!!
}

/**
 * Home: a link typed, or shared as the downloadUrl argument, is looked up off the main thread and
 * the media found are offered in DownloadBottomSheet.
 */
class HomeFragment : BaseFragment() {
    @JvmField val statusMessage = LiveValue<String>()
    @JvmField val uiEvent = LiveValue<String>()
    @JvmField val downloads = LiveValue<List<DownloadItem>>()
    @JvmField val loading = LiveValue<Boolean>()
    @JvmField val pendingUrl = LiveValue<CharSequence>()

    /** The login state when the login screen was opened. */
    var wasLoggedIn = false
    lateinit var binding: HomeBinding

    /** Whether the running lookup has shown something (media or the login screen). */
    private var answered = false

    private val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        MultiTypeDispatcher(this, 0).onActivityResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed for the fragment's life (not the view's), so a view made again replays nothing.
        statusMessage.observe(this, FragmentCallbackDispatcher(this, 1))
        pendingUrl.observe(this) { url ->
            val link = url?.toString() ?: ""
            if (link.isNotBlank()) {
                answered = false
                binding.message.text = ""
                loading.setValue(true)
                LOOKUPS.execute { FragmentCallbackDispatcher(this, 2).accept(link) }
            }
        }
        downloads.observe(this) { items ->
            if (items is List<*> && items.isNotEmpty()) {
                answered = true
                val sheet = DownloadBottomSheet()
                sheet.items = items.filterIsInstance<DownloadItem>()
                sheet.show(parentFragmentManager, "BottomSheetDownload")
            }
        }
        loading.observe(this) { if (it == false && !answered) binding.message.setText(R.string.lookup_failed) }
        uiEvent.observe(this) {
            if (it == "show_require_login") {
                uiEvent.setValue("")
                answered = true
                wasLoggedIn = FacebookHelper.isLoggedIn()
                login.launch(
                    Intent(requireContext(), LoginActivity::class.java)
                        .putExtra("dismiss_when_logged_in", true)
                        .putExtra("load_url", binding.linkInput.text.toString())
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        binding = HomeBinding(view)
        binding.downloadButton.setOnClickListener { lookUp(binding.linkInput.text.toString()) }
        view.findViewById<View>(R.id.history_button).setOnClickListener {
            mainActivity?.navigateToFragment(DownloadedHistoryFragment(), "FragmentDownloadedHistory")
        }
        view.findViewById<View>(R.id.settings_button).setOnClickListener {
            mainActivity?.navigateToFragment(SettingsFragment(), "FragmentSettings")
        }
        val shared = arguments?.getString("downloadUrl")
        if (!shared.isNullOrEmpty()) {
            arguments?.remove("downloadUrl")
            lookUp(shared)
        }
        return view
    }

    fun updateLoginState(loggedIn: Boolean) {
        FacebookHelper.loggedIn = loggedIn
    }

    /** Shows the progress and hands the link (the first one in the text) to the lookup; no link does nothing. */
    private fun lookUp(text: String) {
        val link = LINK.find(text)?.value ?: text.trim()
        if (link.isEmpty()) {
            return
        }
        binding.linkInput.setText(link)
        statusMessage.setValue(getString(R.string.lookup_running))
        pendingUrl.setValue(link)
    }

    companion object {
        private val LOOKUPS = Executors.newSingleThreadExecutor { Thread(it, "link-lookup").apply { isDaemon = true } }
        private val LINK = Regex("https?://\\S+")
    }
}
