package unnamed

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

/** The parts of a keyboard's (IME's) committed content that commitContent reads. */
class InputContentImpl(private val info: InputContentInfoCompat) {
    val description: ClipDescription get() = info.description
    fun contentUri(): Uri = info.contentUri
    fun linkUri(): Uri? = info.linkUri
    fun inputContentInfo(): Any? = info.unwrap()
    fun requestPermission() = info.requestPermission()
}

interface ContentInfoBuilder {
    fun setLinkUri(uri: Uri?)
    fun setExtras(extras: Bundle?)
    fun build(): ContentInfoCompat
}

/** Builds a ContentInfoCompat from a clip and its source. */
open class LegacyContentInfoBuilder : ContentInfoBuilder {
    lateinit var clip: ClipData
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): ContentInfoCompat = ContentInfoCompat.Builder(clip, source).setLinkUri(linkUri).setExtras(extras).build()
}

/** Either committed IME content (impl) or, built from a clip and source, the content to hand to a view. */
class ContentInfoWrapper(@JvmField val impl: InputContentImpl?) : LegacyContentInfoBuilder() {
    constructor(clip: ClipData, source: Int) : this(null) {
        this.clip = clip
        this.source = source
    }
}
