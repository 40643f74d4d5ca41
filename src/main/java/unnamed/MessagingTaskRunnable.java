/*
 * Runnable that runs one of two static FirebaseMessaging methods on the captured instance: action
 * 0 calls c, and any other value calls i.
 */
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MessagingTaskRunnable implements Runnable {
    public final int action;
    public final FirebaseMessaging messaging;

    public MessagingTaskRunnable(FirebaseMessaging messaging, int action) {
        this.action = action;
        this.messaging = messaging;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                FirebaseMessaging.c(this.messaging);
                return;
            default:
                FirebaseMessaging.i(this.messaging);
                return;
        }
    }
}
