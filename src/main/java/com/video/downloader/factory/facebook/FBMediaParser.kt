package com.video.downloader.factory.facebook

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import unnamed.FacebookParser

class FBMediaParser {

    companion object {

        // JavaScript bridge that hands the loaded page back to the parser
        @Keep
        class FacebookJSWebContent(private val mediaParser: FacebookParser) {

            /**
             * JavaScript calls this off the main thread. Content is stored before the count-down,
             * so a thread waiting on the latch reads it. With no latch, nothing is signalled.
             */
            @JavascriptInterface
            @Keep
            fun onPageFinished(content: String) {
                mediaParser.pageContent = content
                mediaParser.latch?.countDown()
            }
        }
    }
}
