package unnamed

import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

// The fold operations of WidgetHelper's thread-context calls, chosen by kind.
@OptIn(ExperimentalCoroutinesApi::class, DelicateCoroutinesApi::class)
class FoldStep(private val kind: Int) : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(acc: Any?, element: CoroutineContext.Element): Any? =
        when (kind) {
            2 -> acc as Boolean || element is CopyableThreadContextElement<*>
            3, 4 -> (acc as CoroutineContext) + if (element is CopyableThreadContextElement<*>) element.copyForChild() else element
            7 -> if (element is ThreadContextElement<*>) acc as Int + 1 else acc
            8 -> acc ?: element as? ThreadContextElement<*>
            9 -> {
                if (element is ThreadContextElement<*>) {
                    val holder = acc as ThreadStateHolder
                    holder.append(element, element.updateThreadContext(holder.context))
                }
                acc
            }
            else -> Failures.invalidArgument("unknown fold step $kind")
        }
}

class ThreadStateHolder(count: Int, @JvmField val context: CoroutineContext) {
    @JvmField
    val elements = arrayOfNulls<ThreadContextElement<*>>(count)
    @JvmField
    val values = arrayOfNulls<Any?>(count)
    private var size = 0

    fun append(element: ThreadContextElement<*>, value: Any?) {
        values[size] = value
        elements[size++] = element
    }
}

class NamedToken(kind: Int, private val name: String) {
    override fun toString() = name
}

class Sentinel

object Failures {
    @JvmStatic
    fun invalidArgument(message: String) {
        throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun unexpected() {
        throw IllegalStateException()
    }
}
