package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Runs one of two static FirebaseMessaging methods on messaging. Action 0 runs c and any other
 * value runs i.
 */
public final class MessagingTaskRunnable implements Runnable {
    public final int action;
    public final FirebaseMessaging messaging;

    public MessagingTaskRunnable(FirebaseMessaging firebaseMessaging, int i) {
        this.action = i;
        this.messaging = firebaseMessaging;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        FirebaseMessaging firebaseMessaging = this.messaging;
        switch (i) {
            case 0:
                FirebaseMessaging.c(firebaseMessaging);
                return;
            default:
                FirebaseMessaging.i(firebaseMessaging);
                return;
        }
    }
}
