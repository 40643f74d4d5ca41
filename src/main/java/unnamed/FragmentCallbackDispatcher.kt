package unnamed

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner

import java.util.regex.Pattern

/**
 * Kind 0 attaches a DialogFragment's view to its dialog, kind 1 shows or hides the progress
 * dialog, and any other kind handles a link lookup.
 */
class FragmentCallbackDispatcher(
    @JvmField val fragment: Fragment,
    @JvmField val kind: Int
) : ValueObserver {

    override fun accept(event: Any?) {
        when (kind) {
            0 -> {
                val lifecycleOwner = event as LifecycleOwner?
                val dialogFragment = fragment as DialogFragment
                // Acts only once a lifecycle owner exists and the fragment shows as a dialog. A
                // view that already has a parent is attached to a container, which cannot be
                // combined with the dialog.
                if (lifecycleOwner != null && dialogFragment.showsDialog) {
                    val view = dialogFragment.requireView()
                    if (view.parent == null) {
                        if (dialogFragment.dialog != null) {
                            if (Log.isLoggable("FragmentManager", 3)) {
                                Log.d(
                                    "FragmentManager",
                                    "DialogFragment " +
                                            this +
                                            " setting the content view on " +
                                            dialogFragment.dialog.toString()
                                )
                            }
                            dialogFragment.requireDialog().setContentView(view)
                        }
                    } else {
                        StateChecks.fail("DialogFragment can not be attached to a container view")
                    }
                }
                return
            }

            1 -> {
                val message = event as String?
                val hostFragment: Fragment = fragment as BaseFragment
                // A non-empty message shows the progress dialog, while null or empty dismisses
                // whatever dialog holds that tag.
                if (message != null && message.length != 0) {
                    val progressDialog = IndicatorProgressDialog()
                    progressDialog.show(
                        hostFragment.parentFragmentManager, "IndicatorProgressDialog"
                    )
                } else {
                    val frag = hostFragment.parentFragmentManager.findFragmentByTag("IndicatorProgressDialog")
                    if (frag is DialogFragment) {
                        frag.dismiss()
                    }
                }
                return
            }

            else -> {
                // A null or empty URL does nothing, and `loading` is left untouched.
                val inPutUrl = event as String?
                val inputFragment = fragment as HomeFragment
                if (inPutUrl != null && inPutUrl.length != 0) {
                    val inHosts = LinkResolver.resolve(inPutUrl)

                    var hostName = inHosts.host
                    val data = inputFragment.statusMessage
                    val uiDownload = inputFragment.uiEvent
                    val dataDownloads = inputFragment.downloads
                    data.setValue("")
                    val status = inHosts.status
                    // Status 0 carries items, and status 2 prompts for login. Any other status
                    // only clears `loading`.
                    if (status == 0) {
                        val items = inHosts.items
                        if (items.isNotEmpty()) {
                            val repository = AppContext.getInstance().downloadRepository()
                            val moreDownloads = ArrayList<DownloadItem>()
                            for (entityData in items as List<DownloadItem>) {
                                val strEntityData = "checkURL ${entityData.title}" +
                                        " , ${entityData.fileType}" +
                                        " , ${entityData.quality}" +
                                        " , ${entityData.thumbnail}" +
                                        " , ${entityData.url}"
                                LogUtils.info(strEntityData)
                                // A URL already stored in the repository reuses the stored entry,
                                // so its saved fields win over the fresh lookup.
                                val entityDownloadFromLink = repository.findByUrl(entityData.url)
                                if (entityDownloadFromLink != null) {
                                    moreDownloads.add(
                                        DownloadItem.copyWith(entityDownloadFromLink, null, null, null, null, 0L, null, 262143)
                                    )
                                    continue
                                }
                                moreDownloads.add(
                                    DownloadItem.copyWith(entityData, null, null, null, null, 0L, null, 245759)
                                )
                            }
                            dataDownloads.setValue(moreDownloads)
                            // The host type for analytics comes from the first item only.
                            val hostTypeOps = (items.first() as DownloadItem).hostType
                            DownloadTracker.logPhase(28, hostTypeOps, "succeed_get_data", null)
                        } else {
                            // With no items, only the "facebook" platform is handled. Logged in,
                            // the list is emptied and the failure is logged; logged out, the login
                            // prompt is shown.
                            val hostTypeFaceBook = LinkResolver.platformOf(inPutUrl)
                            if (hostTypeFaceBook != null && "facebook" == hostTypeFaceBook) {
                                if (FacebookHelper.isLoggedIn()) {
                                    dataDownloads.setValue(
                                        emptyList<DownloadItem>()
                                    )
                                    val checkFb = inPutUrl

                                    val checkWatch = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/watch/.*"
                                    ).matcher(checkFb)
                                    val checkWatchOrWatchNew = Pattern.compile(
                                        "https?://(fb\\.)?watch/.*"
                                    ).matcher(checkFb)

                                    val checkGame = Pattern.compile(
                                        "https?://(fb\\.)?gg/.*"
                                    ).matcher(checkFb)
                                    val checkVide = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/.*/videos/.*"
                                    ).matcher(checkFb)
                                    val checkGroup = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/groups/.*"
                                    ).matcher(checkFb)
                                    val checkPosts = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/.*/posts/.*"
                                    ).matcher(checkFb)
                                    val checkStory = Pattern.compile(
                                        "https?://(www\\.)?facebook.com/stories/.*"
                                    ).matcher(checkFb)

                                    // Patterns must match the whole URL, and the first match wins.
                                    // A URL under /groups/ that also contains /videos/ is reported
                                    // as "video".
                                    val hostItemResult =
                                        if (checkWatch.matches() || checkWatchOrWatchNew.matches()) {
                                            "watch"
                                        } else if (checkGame.matches()) {
                                            "games"
                                        } else if (checkVide.matches()) {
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
                                        if (hostName == null || hostName.length == 0) {
                                            hostName = inHosts.domain
                                        }
                                    } else {
                                        hostName = null
                                    }
                                    val item = inHosts.errorCode
                                    val params = Bundle()
                                    params.putString("type", hostTypeFaceBook)
                                    params.putString("phase", "error_get_data")
                                    // Null values leave their key out entirely rather than sending
                                    // an empty string.
                                    item?.let {
                                        params.putString("error_code", it)
                                    }
                                    hostName?.let {
                                        params.putString("host", it)
                                    }
                                    params.putString("url_species", hostItemResult)

                                    AnalyticsHelper.logEvent(params, "click_download_button")
                                } else {
                                    uiDownload.setValue("show_require_login")
                                }
                            }
                        }
                    } else if (status == 2) {
                        uiDownload.setValue("show_require_login")
                    }
                    // Loading is cleared for every non-empty URL, whatever the status.
                    inputFragment.loading.setValue(false)
                }
                return
            }
        }
    }
}
