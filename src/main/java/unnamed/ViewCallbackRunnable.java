/*
 * Delivers a completion or failure callback to the listener of a TaskSegmentSource, passing the
 * source, the code and the extras map. Action 0 reports completion; any other value reports
 * failure.
 */
package unnamed;

import java.util.Map;

public final class ViewCallbackRunnable implements Runnable {
    public final int action;
    public final int code;
    public final Map extras;
    public final TaskSegmentSource source;

    /**
     * The parameter order (code, action) differs from the field order, and both are ints, so
     * swapped arguments still compile.
     */
    public ViewCallbackRunnable(int code, int action, TaskSegmentSource source, Map extras) {
        this.action = action;
        this.source = source;
        this.code = code;
        this.extras = extras;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // The listener is read when run executes, not at construction, so whichever
                // listener is set at that moment receives the call.
                this.source.listener.onCompleted(this.source, this.code, this.extras);
                return;
            default:
                this.source.listener.onFailed(this.source, this.code, this.extras);
                return;
        }
    }
}
