package unnamed

import android.view.View
import android.view.ViewGroup
import com.all.social.video.downloader.R

/** The views of activity_main: the container that holds the screens. */
class MainBinding(val root: View) {
    val container: ViewGroup = root.findViewById<ViewGroup>(R.id.fragment_container)
}
