package unnamed

import kotlinx.coroutines.DisposableHandle

interface CompletionNode {
    fun isOnCancelling(): Boolean

    fun invoke(cause: Throwable?)
}

interface CompletionSource {
    fun registerNode(onCancelling: Boolean, node: CompletionNode): DisposableHandle
}

class CancellingNode(private val handler: (Throwable?) -> Unit) : CompletionNode {
    override fun isOnCancelling() = true

    override fun invoke(cause: Throwable?) = handler(cause)
}

class CompletingNode(private val handler: (Throwable?) -> Unit) : CompletionNode {
    override fun isOnCancelling() = false

    override fun invoke(cause: Throwable?) = handler(cause)
}
