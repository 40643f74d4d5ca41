package unnamed;

import java.util.Map;

/**
 * Reports a result to the source's listener. Action 0 calls onCompleted and any other value calls
 * onFailed, both with code and extras.
 */
public final class ViewCallbackRunnable implements Runnable {
    public final int action;
    public final int code;
    public final Map extras;
    public final TaskSegmentSource source;

    /**
     * The first int is the code and the second is the action.
     */
    public ViewCallbackRunnable(int i, int i2, TaskSegmentSource taskSegmentSource, Map map) {
        this.action = i2;
        this.source = taskSegmentSource;
        this.code = i;
        this.extras = map;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.source.listener.onCompleted(this.source, this.code, this.extras);
                return;
            default:
                this.source.listener.onFailed(this.source, this.code, this.extras);
                return;
        }
    }
}
