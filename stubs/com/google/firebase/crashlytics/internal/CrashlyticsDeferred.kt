// Stand-ins for Firebase Crashlytics internals (not served): no crash reports are sent.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

class CrashlyticsNativeComponentDeferredProxy {
    @Volatile var provider: Provider<Any?>? = null

    companion object {
        /** Keeps the native component's provider once it is available. */
        @JvmStatic
        fun b(proxy: CrashlyticsNativeComponentDeferredProxy, provider: Provider<Any?>) {
            proxy.provider = provider
        }
    }
}

interface CrashlyticsRemoteConfigListener

class RemoteConfigDeferredProxy {
    companion object {
        /** No remote config rollouts reach crash reports here: nothing to subscribe. */
        @JvmStatic
        fun a(listener: CrashlyticsRemoteConfigListener, provider: Provider<Any?>) {}
    }
}
