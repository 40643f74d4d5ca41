/*
 * Dialog button handler whose behaviour is chosen by the action code given at construction, with
 * receiver and argument cast to a different type for each action. Action 0 treats the receiver as
 * a ValueHolder holding a Dialog and the argument as the MainActivity. Any other action forwards
 * the receiver, the argument as a Uri, the dialog interface and the button index to a static
 * method in com.applovin.impl.p0.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.Uri;

import com.video.downloader.activity.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object receiver;
    public final Object argument;

    public DialogClickListener(int action, Object receiver, Object argument) {
        this.action = action;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                ValueHolder holder = (ValueHolder) this.receiver;
                MainActivity activity = (MainActivity) this.argument;
                // The held value may be null; dismissing is then skipped, but the tutorial call
                // below still runs.
                Dialog dialog = (Dialog) holder.value;
                if (dialog != null) {
                    Context context = dialog.getContext();
                    Activity asActivity = null;
                    if (context instanceof Activity) {
                        asActivity = (Activity) context;
                    } else if (context instanceof ContextWrapper) {
                        // Only one level of wrapping is unwrapped. A wrapper around another
                        // wrapper leaves asActivity null, and the dialog is then dismissed without
                        // any lifecycle check.
                        ContextWrapper contextWrapper = (ContextWrapper) context;
                        if (contextWrapper.getBaseContext() instanceof Activity) {
                            asActivity = (Activity) contextWrapper.getBaseContext();
                        }
                    }
                    // Only dismiss while the owning activity is still alive
                    if (asActivity == null || (!asActivity.isDestroyed() && !asActivity.isFinishing())) {
                        dialog.dismiss();
                    }
                }
                // Runs whether or not the dialog was dismissed, including when the holder held no
                // dialog.
                activity.showTutorialDefault(false);
                return;
            default:
                // Wrong receiver or argument types for a non-zero action fail here with
                // ClassCastException.
                com.applovin.impl.p0.b((com.applovin.impl.p0) this.receiver, (Uri) this.argument, dialogInterface, which);
                return;
        }
    }
}
