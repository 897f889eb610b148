package unnamed

import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

class FailingSink(@JvmField val error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw error
}

class ChannelProducer(@JvmField val channel: ReceiveChannel<Any?>) {
    fun cancel(cause: CancellationException?) = channel.cancel(cause)
}

object ChannelSymbols {
    @JvmField
    val noReceiveResult = NamedToken(1, "NO_RECEIVE_RESULT")

    @JvmField
    val closedMarker = NamedToken(1, "CLOSED")
}

class ChannelCursor(@JvmField val channel: ReceiveChannel<Any?>) {
    var receiveResult: Any? = ChannelSymbols.noReceiveResult

    // False once the channel is closed normally; a close with a cause leaves closedMarker.
    suspend fun hasNext(): Boolean {
        val result = channel.receiveCatching()
        receiveResult = when {
            result.isSuccess -> result.getOrNull()
            result.exceptionOrNull() != null -> ChannelSymbols.closedMarker
            else -> return false
        }
        return true
    }
}

// The cause the channel was closed with.
fun ReceiveChannel<*>.receiveException(): Throwable =
    tryReceive().exceptionOrNull() ?: ClosedReceiveChannelException("Channel was closed")
