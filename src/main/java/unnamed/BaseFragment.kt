package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import com.video.downloader.activity.MainActivity

/** A screen of MainActivity. */
open class BaseFragment : Fragment() {
    val mainActivity: MainActivity? get() = activity as? MainActivity

    /** Each MainActivity holding a screen, a recreated one too, reports its pauses to IdleTimeout. */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity?.lifecycle?.addObserver(IdleTimeout)
    }
}
