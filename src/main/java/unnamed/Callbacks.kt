package unnamed

/** A callback with no value. */
fun interface UnitCallback {
    fun invoke()
}

/** A callback that gets one value and answers whether it handled it. */
fun interface BooleanCallback {
    fun invoke(value: Any?): Boolean
}
