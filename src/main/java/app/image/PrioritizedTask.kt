/*
 * Wraps a Runnable so a priority queue runs tasks with a higher priority value first, and equal
 * priorities in ascending sequence order.
 */
package app.image

import com.sydavex.appstore.platform.media.ImagePriority

/** 可按优先级排序的任务，数值越大优先级越高 */
internal class PrioritizedTask(
    private val priority: ImagePriority,
    private val sequence: Long,
    private val command: Runnable
) : Runnable, Comparable<PrioritizedTask> {
    override fun compareTo(other: PrioritizedTask): Int {
        // Operands are swapped so a larger value sorts first, e.g. priority 5 against 3 gives a
        // negative result.
        val pCompare = other.priority.value.compareTo(priority.value)
        return if (pCompare != 0) pCompare else sequence.compareTo(other.sequence)
    }

    override fun run() = command.run()
}
