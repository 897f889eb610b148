package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface StackFrame {
    fun callerFrame(): StackFrame?
}

interface Resumable : StackFrame

interface DispatchedJob : StackFrame

interface UndispatchedJob : StackFrame {
    fun saveThreadContext(context: CoroutineContext, state: Any?)
}

// Marks a context whose frames may hold an undispatched job.
class UndispatchedKey : AbstractCoroutineContextElement(KEY) {
    companion object {
        @JvmField
        val KEY = object : CoroutineContext.Key<UndispatchedKey> {}
    }
}
