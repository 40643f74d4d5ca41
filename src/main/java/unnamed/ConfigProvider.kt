package unnamed

/** A part of the app that adds defaults to remote config and hears when values change. */
interface ConfigProvider {
    fun getConfig(): Map<String, Any>

    fun onRemoteConfigChanged(fetched: Boolean) {}
}
