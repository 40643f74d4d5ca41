// Stand-in for Firebase Cloud Messaging (not served): no server; the token is made on the device.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var tokenTask: Task<String>? = null

    /** Completes with this device's token, made on the first request. */
    val token: Task<String>
        get() = synchronized(this) {
            c(this)
            tokenTask!!
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        /** Makes the token if there is none yet. */
        @JvmStatic
        fun c(messaging: FirebaseMessaging) = synchronized(messaging) {
            if (messaging.tokenTask == null) messaging.tokenTask = Tasks.forResult(UUID.randomUUID().toString())
        }

        /** Drops the token; the next request makes a new one. */
        @JvmStatic
        fun i(messaging: FirebaseMessaging) = synchronized(messaging) { messaging.tokenTask = null }
    }
}
