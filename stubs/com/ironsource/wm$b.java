// Stand-in for an ironSource LevelPlay init step (not served): serves no ads, so it does nothing.
package com.ironsource;

import android.content.Context;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

public final class wm$b {
    public static void c(LevelPlayInitRequest request, ns service, Context context, ib config, LevelPlayInitListener listener) {
    }
}
