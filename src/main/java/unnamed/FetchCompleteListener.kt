package unnamed

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Completes a remote config fetch: activates the values, tells every provider, then completes
 * the launch's fetch task, if any, with whether the fetch succeeded.
 */
class FetchCompleteListener(
    val kind: Int,
    val remoteConfig: FirebaseRemoteConfig,
    val source: TaskCompletionSource<Any>?
) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        val fetched = task.isSuccessful
        LogUtils.log("remote config fetched $fetched ($kind)")
        remoteConfig.activate().addOnCompleteListener {
            for (provider in ArrayList(RemoteConfig.providers)) {
                provider.onRemoteConfigChanged(fetched)
            }
            source?.trySetResult(fetched)
        }
    }
}
