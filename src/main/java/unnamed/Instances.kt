/*
 * Builds, once, a shared allocator that creates objects whose fields stay at their defaults
 * because no constructor runs.
 */
package unnamed

/** Makes an object of a class without running any constructor (sun.misc.Unsafe.allocateInstance). */
fun interface InstanceAllocator {
    fun allocate(type: Class<*>): Any

    companion object {
        @JvmField
        val allocator: InstanceAllocator = run {
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            // The instance is a private static field, so access is opened and it is read with a
            // null receiver.
            val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            val allocate = unsafeClass.getMethod("allocateInstance", Class::class.java)
            InstanceAllocator { allocate.invoke(unsafe, it) }
        }
    }
}
