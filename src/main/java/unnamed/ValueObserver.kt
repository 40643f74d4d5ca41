package unnamed

/** Receives each value a LiveValue dispatches. */
fun interface ValueObserver {
    fun accept(event: Any?)
}
