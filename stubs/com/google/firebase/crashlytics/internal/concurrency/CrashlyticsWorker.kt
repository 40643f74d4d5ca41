// Stand-in for Firebase Crashlytics' worker (not served).
package com.google.firebase.crashlytics.internal.concurrency

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CrashlyticsWorker {
    companion object {
        /** Runs the continuation on the task's result, or passes the task's failure on. */
        @JvmStatic
        fun e(continuation: SuccessContinuation<Any?, Any?>, task: Task<Any?>): Any? =
            if (task.isSuccessful) continuation.then(task.result) else Tasks.forException<Any?>(task.exception ?: Exception("cancelled"))
    }
}
