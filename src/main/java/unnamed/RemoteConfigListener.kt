package unnamed

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** A config provider whose defaults are its extra params. */
interface RemoteConfigListener : ConfigProvider {
    fun getExtraParams(): Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    override fun getConfig(): Map<String, Any> = getExtraParams().filterValues { it != null } as Map<String, Any>

    companion object {
        /** The completion listener of a fetch made outside the launch, which no task awaits. */
        operator fun invoke(remoteConfig: FirebaseRemoteConfig) = FetchCompleteListener(0, remoteConfig, null)
    }
}
