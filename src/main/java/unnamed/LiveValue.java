/*
 * setValue moves to the main thread, bumps a version and asks every ObserverEntry to dispatch.
 * Each entry delivers only while its owner is at least started and only a version it has not yet
 * seen. observe ties an entry to its owner's lifecycle, so ON_DESTROY removes it. observeForever
 * entries stay until removeObserver, and these three calls must run on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An observable value. Observers tied to a lifecycle owner get values while the owner is started
 * and are dropped when it is destroyed. A value set off the main thread is delivered on it.
 */
public class LiveValue<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Keyed by observer, so putIfAbsent turns a second registration of the same observer into a
     * no-op, even under another owner.
     */
    public final Map<ValueObserver, ObserverEntry> observers = new ConcurrentHashMap<>();
    private volatile T value;
    /**
     * Zero means never set, and entries deliver nothing until the first setValue; the
     * initial-value constructor starts at 1, so new observers get that value.
     */
    private int version;

    public LiveValue() {
    }

    public LiveValue(T initial) {
        value = initial;
        version = 1;
    }

    public static void assertMainThread(String method) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke " + method + " on a background thread");
        }
    }

    public T getValue() {
        return value;
    }

    public void setValue(T newValue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The same value is set again on the main thread, so value and version change only
            // where dispatch reads them.
            MAIN.post(() -> setValue(newValue));
            return;
        }
        value = newValue;
        version++;
        for (ObserverEntry entry : observers.values()) {
            entry.dispatch(false);
        }
    }

    /** Same as setValue, from any thread. */
    public void update(T newValue) {
        setValue(newValue);
    }

    public void observe(LifecycleOwner owner, ValueObserver observer) {
        assertMainThread("observe");
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        ObserverEntry entry = new ObserverEntry(this, owner, observer);
        if (observers.putIfAbsent(observer, entry) == null) {
            // The lifecycle replays state events up to the current state, and those events are
            // what deliver the current value to a started owner.
            owner.getLifecycle().addObserver(entry);
        }
    }

    public void observeForever(ValueObserver observer) {
        assertMainThread("observeForever");
        ObserverEntry entry = new ObserverEntry(this, null, observer);
        if (observers.putIfAbsent(observer, entry) == null) {
            entry.dispatch(true);
        }
    }

    public void removeObserver(ValueObserver observer) {
        assertMainThread("removeObserver");
        ObserverEntry entry = observers.remove(observer);
        if (entry != null && entry.owner != null) {
            entry.owner.getLifecycle().removeObserver(entry);
        }
    }

    int version() {
        return version;
    }
}
