/*
 * Collects flow values and handles them according to kind. With kind 0 the value is ignored, and
 * UpdateController.update(controller, true) runs only if the controller's job has completed. Any
 * other kind writes the value into a MutableStateFlow, replacing null with NullMarker because that
 * flow cannot hold null.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * kind 0 expects an UpdateController target; any other kind expects a MutableStateFlow<Any>.
 */
public class EmitAdapter(val target: Any, val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val controller = target as UpdateController
                if (controller.job.isCompleted) UpdateController.update(controller, true)
            }
            else -> {
                (target as MutableStateFlow<Any>).value = value ?: NullMarker
            }
        }
    }
}
