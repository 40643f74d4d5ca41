package unnamed

import androidx.fragment.app.Fragment
import com.video.downloader.activity.MainActivity

/** A screen of MainActivity. */
open class BaseFragment : Fragment() {
    val mainActivity: MainActivity? get() = activity as? MainActivity
}
