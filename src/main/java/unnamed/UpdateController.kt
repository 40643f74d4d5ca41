package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs its update in a coroutine; job is the latest run (a completed one at first). */
class UpdateController(private val scope: CoroutineScope, private val action: suspend (Boolean) -> Unit) {
    var job: Job = Job().apply { complete() }
        private set

    companion object {
        @JvmStatic
        fun update(controller: UpdateController, force: Boolean) {
            controller.job = controller.scope.launch { controller.action(force) }
        }
    }
}

/** Stands for null in a flow whose values can't be null. */
object NullMarker
