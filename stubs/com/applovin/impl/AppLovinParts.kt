// Stand-ins for AppLovin SDK internals (not served): an ad part and its consent dialog, no ads.
package com.applovin.impl

import android.content.DialogInterface
import android.net.Uri

class v4

class p0 {
    companion object {
        /** A click on the dialog closes it; no page is opened. */
        @JvmStatic
        fun b(owner: p0, uri: Uri?, dialog: DialogInterface, which: Int) = dialog.dismiss()
    }
}
