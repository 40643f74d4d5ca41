/*
 * Reacts to a value pushed by an observed source on behalf of one fragment. The constructor's kind
 * picks which of three reactions runs and which fragment type the fragment is cast to. Kind 0
 * places a dialog fragment's view into its dialog once a lifecycle owner arrives. Kind 1 shows or
 * dismisses a tagged progress dialog depending on whether a non-empty string arrived. Any other
 * kind takes a URL string, resolves it, and publishes found downloads, a login prompt or an
 * analytics event through the home fragment's observable fields before clearing its loading flag.
 * No state is kept between calls beyond the two constructor fields.
 */
package unnamed

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner

import java.util.regex.Pattern

/**
 * The kind must match the fragment's real type: 0 needs a DialogFragment, 1 a BaseFragment and any
 * other value a HomeFragment, otherwise the cast in accept throws ClassCastException.
 */
class FragmentCallbackDispatcher(
    @JvmField val fragment: Fragment,
    @JvmField val kind: Int
) : ValueObserver {

    /**
     * Each call runs exactly one branch and returns from it; the event is cast to that branch's
     * expected type, so a value of another type throws instead of being ignored.
     */
    override fun accept(event: Any?) {
        when (kind) {
            0 -> {
                val lifecycleOwner = event as LifecycleOwner?
                val dialogFragment = fragment as DialogFragment
                // A null owner, or a fragment not showing as a dialog, skips the whole step, so
                // nothing is attached before a view lifecycle exists.
                if (lifecycleOwner != null && dialogFragment.showsDialog) {
                    // requireView throws IllegalStateException when the fragment has no view, so
                    // this branch depends on being reached only after the view was created.
                    val view = dialogFragment.requireView()
                    // A view with no parent can be handed to the dialog; one already inside a
                    // container goes to the else branch and throws, since a view can have only one
                    // parent.
                    if (view.parent == null) {
                        // When no dialog has been created yet, the view stays unattached and no
                        // error is raised.
                        if (dialogFragment.dialog != null) {
                            if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
                                Log.d(
                                    "FragmentManager",
                                    "DialogFragment " +
                                            this +
                                            " setting the content view on " +
                                            dialogFragment.dialog.toString()
                                )
                            }
                            // requireDialog cannot throw at this point because the check above
                            // found a dialog.
                            dialogFragment.requireDialog().setContentView(view)
                        }
                    } else {
                        throw IllegalStateException("DialogFragment can not be attached to a container view")
                    }
                }
                return
            }

            1 -> {
                val message = event as String?
                val hostFragment: Fragment = fragment as BaseFragment
                // Only whether the string is empty matters; its text is never passed to the
                // dialog, and null counts the same as empty.
                if (message != null && message.length != 0) {
                    // Each non-empty value creates and shows a fresh dialog under the same tag
                    // that the dismiss path looks up.
                    val progressDialog = IndicatorProgressDialog()
                    progressDialog.show(
                        hostFragment.parentFragmentManager, "IndicatorProgressDialog"
                    )
                } else {
                    // A missing fragment, or one under the tag that is not a DialogFragment, is
                    // ignored, so dismissing with nothing shown is harmless.
                    val frag = hostFragment.parentFragmentManager.findFragmentByTag("IndicatorProgressDialog")
                    if (frag is DialogFragment) {
                        frag.dismiss()
                    }
                }
                return
            }

            else -> {
                val url = event as String?
                val homeFragment = fragment as HomeFragment
                // A null or empty URL skips everything, including the loading-flag reset at the
                // end of this block.
                if (url != null && url.length != 0) {
                    // The lookup result supplies the status, items, host, domain and error code
                    // read below.
                    val lookupResult = LinkResolver.resolve(url)

                    // Kept as var because the error path may replace it with the domain or clear
                    // it to null.
                    var hostName = lookupResult.host
                    val statusMessage = homeFragment.statusMessage
                    val uiEvent = homeFragment.uiEvent
                    val downloads = homeFragment.downloads
                    // The status message is cleared before any outcome is published, so a previous
                    // message never outlives a new lookup.
                    statusMessage.setValue("")
                    val status = lookupResult.status
                    // Status 0 with items publishes downloads; status 0 with no items may log an
                    // error event or ask for login; status 2 asks for login; any other status only
                    // clears the loading flag.
                    if (status == 0) {
                        val items = lookupResult.items
                        if (items.isNotEmpty()) {
                            val downloadManager = AppContext.getInstance().getDownloadManager()
                            val foundDownloads = ArrayList<DownloadItem>()
                            for (item in items) {
                                val itemLog = "checkURL ${item.title}" +
                                        " , ${item.fileType}" +
                                        " , ${item.quality}" +
                                        " , ${item.thumbnail}" +
                                        " , ${item.url}"
                                LogUtils.info(itemLog)
                                // A URL the download manager already holds reuses the stored entry,
                                // so its saved fields win over the fresh lookup.
                                val storedItem = downloadManager.findByUrl(item.url)
                                if (storedItem != null) {
                                    // A stored match is copied rather than added as it is, and
                                    // continue keeps the fresh item from also being added, so each
                                    // lookup item yields exactly one entry.
                                    foundDownloads.add(
                                        DownloadItem.copyWith(storedItem, null, null, null, null, 0L, null, 262143)
                                    )
                                    continue
                                }
                                foundDownloads.add(
                                    DownloadItem.copyWith(item, null, null, null, null, 0L, null, 245759)
                                )
                            }
                            // The published list keeps the lookup's order, one entry per item.
                            downloads.setValue(foundDownloads)
                            // first() cannot throw here because items was checked non-empty; the
                            // first item's host type labels the whole batch in the tracking call.
                            val hostType = items.first().hostType
                            DownloadTracker.logPhase(28, hostType, "succeed_get_data", null)
                        } else {
                            // Only the platform "facebook" gets further handling; for any other
                            // platform an empty lookup changes nothing but the status message and
                            // the loading flag.
                            val platform = LinkResolver.platformOf(url)
                            if (platform != null && "facebook" == platform) {
                                if (FacebookHelper.isLoggedIn()) {
                                    // An empty list replaces any earlier results, so no stale
                                    // downloads remain shown for this URL.
                                    downloads.setValue(
                                        emptyList<DownloadItem>()
                                    )
                                    // These patterns are compiled on each call and serve only to
                                    // label the URL for analytics; matches() requires the whole
                                    // URL to fit a pattern.
                                    val checkWatch = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/watch/.*"
                                    ).matcher(url)
                                    val checkFbWatch = Pattern.compile(
                                        "https?://(fb\\.)?watch/.*"
                                    ).matcher(url)

                                    val checkGame = Pattern.compile(
                                        "https?://(fb\\.)?gg/.*"
                                    ).matcher(url)
                                    val checkVideo = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/.*/videos/.*"
                                    ).matcher(url)
                                    val checkGroup = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/groups/.*"
                                    ).matcher(url)
                                    val checkPosts = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/.*/posts/.*"
                                    ).matcher(url)
                                    val checkStory = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/stories/.*"
                                    ).matcher(url)

                                    val urlSpecies =
                                        if (checkWatch.matches() || checkFbWatch.matches()) {
                                            "watch"
                                        } else if (checkGame.matches()) {
                                            "games"
                                        } else if (checkVideo.matches()) {
                                            "video"
                                        } else if (checkGroup.matches()) {
                                            "groups"
                                        } else if (checkPosts.matches()) {
                                            "posts"
                                        } else if (checkStory.matches()) {
                                            "story"
                                        } else {
                                            "other"
                                        }
                                    // log error host
                                    if (RemoteConfig.getBoolean("log_error_host")) {
                                        // With the remote flag on, a missing or empty host falls
                                        // back to the lookup's domain; with it off, no host key is
                                        // sent at all.
                                        if (hostName == null || hostName.length == 0) {
                                            hostName = lookupResult.domain
                                        }
                                    } else {
                                        hostName = null
                                    }
                                    val errorCode = lookupResult.errorCode
                                    val params = Bundle()
                                    params.putString("type", platform)
                                    params.putString("phase", "error_get_data")
                                    // A null error code or host leaves that key out of the bundle
                                    // instead of storing null.
                                    errorCode?.let {
                                        params.putString("error_code", it)
                                    }
                                    hostName?.let {
                                        params.putString("host", it)
                                    }
                                    params.putString("url_species", urlSpecies)

                                    AnalyticsHelper.logEvent(params, "click_download_button")
                                } else {
                                    uiEvent.setValue("show_require_login")
                                }
                            }
                        }
                    } else if (status == 2) {
                        // Status 2 asks for login without looking at items or the platform.
                        uiEvent.setValue("show_require_login")
                    }
                    // Reached for every non-empty URL whatever the status, so loading ends on each
                    // of those paths.
                    homeFragment.loading.setValue(false)
                }
                return
            }
        }
    }
}
