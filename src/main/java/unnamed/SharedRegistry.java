/*
 * Holds an event sink with a boolean callback and a unit callback, next to a LinkedHashSet and a
 * lock object that are static and shared by all instances.
 */
package unnamed;

import java.util.LinkedHashSet;

public final class SharedRegistry {
    /**
     * Raw-typed and kept in insertion order. LinkedHashSet is not thread-safe; the static lock is
     * the only guard declared here.
     */
    public static final LinkedHashSet registry = new LinkedHashSet();

    public static final Object lock = new Object();

    public final EventSink eventSink;
    public final BooleanCallback transformer;
    public final UnitCallback encoder;

    public SharedRegistry(EventSink eventSink, BooleanCallback transformer, UnitCallback encoder) {
        this.eventSink = eventSink;
        this.transformer = transformer;
        this.encoder = encoder;
    }
}
