// Stand-in for Firebase Sessions' event logger (not served): events go nowhere.
package com.google.firebase.sessions

class SessionEvent

class EventGDTLogger {
    companion object {
        /** The event as it would be sent. */
        @JvmStatic
        fun a(logger: EventGDTLogger, event: SessionEvent): Any? = event
    }
}
