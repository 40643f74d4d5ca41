/*
 * Answers typed config reads from localPrefs first when setUseLocal(true) is in force, else from
 * Firebase Remote Config. A local value of the wrong type falls through to the remote one.
 */
package unnamed

import android.content.SharedPreferences
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

/**
 * Reads remote config values. While local values are in use, a key stored in local_config
 * overrides the remote one.
 */
object RemoteConfig {
    @JvmField
    val providers = ArrayList<ConfigProvider>()

    @JvmStatic
    var localPrefs: SharedPreferences? = null

    private var useLocal = false

    @JvmStatic
    fun setUseLocal(value: Boolean) {
        useLocal = value
    }

    @JvmStatic
    fun getLocalBoolean(key: String): Boolean = localPrefs?.getBoolean(key, false) ?: false

    /**
     * While off, or with no prefs set, every getter reads Firebase only.
     */
    private fun local(key: String): Any? = if (useLocal) localPrefs?.all?.get(key) else null

    @JvmStatic
    fun hasKey(key: String): Boolean = local(key) != null || Firebase.remoteConfig.getKeysByPrefix(key).contains(key)

    @JvmStatic
    fun getString(key: String): String = local(key)?.toString() ?: Firebase.remoteConfig.getString(key)

    /**
     * A local Int 5 becomes 5L; a local String "5" is no Number, so the remote value is returned.
     */
    @JvmStatic
    fun getLong(key: String): Long = (local(key) as? Number)?.toLong() ?: Firebase.remoteConfig.getLong(key)

    @JvmStatic
    fun getBoolean(key: String): Boolean = local(key) as? Boolean ?: Firebase.remoteConfig.getBoolean(key)

    @JvmStatic
    fun getNumber(key: String): Double = (local(key) as? Number)?.toDouble() ?: Firebase.remoteConfig.getDouble(key)

    @JvmStatic
    fun nativeMediaHeightRatio(): Double = getNumber("native_ads_height_ratio")
}

