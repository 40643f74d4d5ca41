package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.all.social.video.downloader.R
import java.util.Locale

/** The language list; a pick applies the language and goes on (first open) or back. */
class SelectLanguageFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_language, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.language_list)
        val names = LANGUAGES.map { Locale.forLanguageTag(it).let { l -> l.getDisplayName(l) } }
        list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, names)
        list.setOnItemClickListener { _, _, position, _ -> pick(LANGUAGES[position]) }
    }

    private fun pick(tag: String) {
        val activity = mainActivity ?: return
        activity.applyLanguage(tag)
        // The window took its direction when first drawn: the screens that follow take the new language's.
        activity.window.decorView.layoutDirection = activity.resources.configuration.layoutDirection
        if (!requireArguments().getBoolean("isFirstOpen")) {
            // Back to the screen below (Settings or Home); new screens inflate in the new language.
            activity.handleBack()
        } else if (RemoteConfig.getBoolean("show_tut_at_first_open")) {
            activity.openTutorialFragment(0L, true)
        } else {
            activity.openHomeFragment("", false, true)
        }
    }

    companion object {
        private val LANGUAGES = arrayOf("en", "es", "fr", "de", "pt-BR", "it", "ru", "ar", "vi", "tr", "ja", "ko")
    }
}
