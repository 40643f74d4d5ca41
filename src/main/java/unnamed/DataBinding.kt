package unnamed

import android.view.ViewGroup
import com.all.social.video.downloader.R

/**
 * Binds the views of a layout set as content to its binding class.
 * The layout's root is the child of parent at index startChildren.
 */
object DataBinding {
    @JvmStatic
    fun bindChildren(parent: ViewGroup, startChildren: Int, layoutId: Int): Any {
        val root = parent.getChildAt(startChildren)
        return when (layoutId) {
            R.layout.activity_main -> MainBinding(root)
            R.layout.activity_login -> ActivityLoginBinding(root)
            else -> throw IllegalArgumentException("No binding for layout $layoutId")
        }
    }
}

