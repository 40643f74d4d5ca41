// Stand-in for Unity Ads' web view container (not served): serves no ads.
package com.unity3d.ads.adplayer

import android.view.View
import androidx.core.view.WindowInsetsCompat

class AndroidWebViewContainer {
    companion object {
        /** Consumes nothing: the insets pass on unchanged. */
        @JvmStatic
        fun b(container: AndroidWebViewContainer, view: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
    }
}
