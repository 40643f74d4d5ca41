/*
 * Binds one ValueObserver to its LiveValue. As a lifecycle observer it redelivers on each state
 * change and, on ON_DESTROY, removes itself from the source. seenVersion keeps an unforced
 * dispatch from repeating a value.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** One observer of a LiveValue, with the owner whose lifecycle gates it (none for forever). */
public class ObserverEntry implements LifecycleEventObserver {
    final LiveValue<?> source;
    final LifecycleOwner owner;
    final ValueObserver observer;
    private int seenVersion;

    ObserverEntry(LiveValue<?> source, LifecycleOwner owner, ValueObserver observer) {
        this.source = source;
        this.owner = owner;
        this.observer = observer;
    }

    public boolean isAttachedTo(LifecycleOwner candidate) {
        return owner == candidate;
    }

    void dispatch(boolean force) {
        boolean active = owner == null || owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        // Skips while inactive, before any value is set, and, unless forced, a version already
        // delivered: seen 3 at version 3 does nothing until setValue makes it 4.
        if (!active || source.version() == 0 || (!force && seenVersion == source.version())) {
            return;
        }
        seenVersion = source.version();
        observer.accept(source.getValue());
    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.removeObserver(observer);
        } else {
            dispatch(false);
        }
    }
}
