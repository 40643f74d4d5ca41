// Stand-in for Firebase Remote Config (not served): no server. It keeps the defaults it is given,
// and a fetch completes with them.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

val Firebase.remoteConfig: FirebaseRemoteConfig get() = FirebaseRemoteConfig.getInstance()

class FirebaseRemoteConfig private constructor() {
    private val values = HashMap<String, String>()

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> = Tasks.forResult(null)

    fun activate(): Task<Boolean> = Tasks.forResult(true)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        synchronized(values) {
            for ((key, value) in defaults) {
                values[key] = value.toString()
            }
        }
        return Tasks.forResult(null)
    }

    fun getKeysByPrefix(prefix: String): Set<String> = synchronized(values) { values.keys.filter { it.startsWith(prefix) }.toSet() }

    fun getString(key: String): String = synchronized(values) { values[key] } ?: ""

    fun getLong(key: String): Long = getString(key).toDoubleOrNull()?.toLong() ?: 0L

    fun getDouble(key: String): Double = getString(key).toDoubleOrNull() ?: 0.0

    fun getBoolean(key: String): Boolean = getString(key).equals("true", true)

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        /** Whether both the fetch and the activation that followed it succeeded. */
        @JvmStatic
        fun e(fetch: Task<Any?>, activate: Task<Any?>): Any = fetch.isSuccessful && activate.isSuccessful
    }
}
