// Stand-ins for Firebase Remote Config internals (not served): fetches answer with what they are given.
package com.google.firebase.remoteconfig.internal

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ConfigContainer

class ConfigFetchHandler {
    class FetchResponse

    companion object {
        /** The fetch completes with its response once the configs are stored. */
        @JvmStatic
        fun b(response: FetchResponse, configs: ConfigContainer): Task<FetchResponse> = Tasks.forResult(response)
    }
}
