/*
 * Defers a LevelPlay initialization call so it can be handed to an executor or thread. The
 * constructor captures the request, the ironsource ns and ib objects, the context and the
 * listener. run passes all five, unchanged and in the same order, to one of two static methods.
 */
package unnamed;

import android.content.Context;

import com.ironsource.wm$a;
import com.ironsource.wm$b;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

public final class InitRunnable implements Runnable {
    public final int action;
    public final LevelPlayInitRequest request;
    public final com.ironsource.ns service;
    public final Context context;
    public final com.ironsource.ib config;
    public final LevelPlayInitListener listener;

    /**
     * action is the last parameter but is stored first; it is the only int, so it cannot be
     * confused with another argument.
     */
    public InitRunnable(LevelPlayInitRequest request, com.ironsource.ns service, Context context, com.ironsource.ib config, LevelPlayInitListener listener, int action) {
        this.action = action;
        this.request = request;
        this.service = service;
        this.context = context;
        this.config = config;
        this.listener = listener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Action 0 goes to wm$a.b; every other value, including negatives, goes to wm$b.c.
        switch (this.action) {
            case 0:
                wm$a.b(this.request, this.service, this.context, this.config, this.listener);
                return;
            default:
                wm$b.c(this.request, this.service, this.context, this.config, this.listener);
                return;
        }
    }
}
