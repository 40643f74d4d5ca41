package unnamed

/**
 * kind 0 expects an UpdateController target; any other kind expects ca2 that is also ba2.
 */
public class EmitAdapter(val target: Any, val kind: Int) : ks0 {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val s = target as UpdateController
                if (s.job.B() !is dr0) UpdateController.update(s, true)
            }
            else -> {
                val ba = target as ca2
                (ba as ba2).d.m(value ?: z60.c)
            }
        }
    }
}
