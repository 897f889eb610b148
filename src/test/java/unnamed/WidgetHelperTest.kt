/*
 * Tests WidgetHelper's mixed helpers: decimal parsing, coroutine thread-context elements, walking
 * caller frames, draining a channel into a sink, registering completion nodes, tooltips and
 * orientation helpers. Tag and Slot are context elements made for these tests. Tag's copied flag
 * shows whether it reached a child context through copyForChild. Slot records each old state
 * handed back to restoreThreadContext, so the order of restores can be checked.
 */
package unnamed

import android.view.View
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.math.BigDecimal
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class WidgetHelperTest {
    @OptIn(ExperimentalCoroutinesApi::class)
    class Tag(val copied: Boolean = false) : CopyableThreadContextElement<String> {
        companion object Key : CoroutineContext.Key<Tag>

        override val key = Key

        override fun updateThreadContext(context: CoroutineContext) = "state"

        override fun restoreThreadContext(context: CoroutineContext, oldState: String) {}

        override fun copyForChild() = Tag(true)

        override fun mergeForChild(overwritingElement: CoroutineContext.Element) = overwritingElement
    }

    /**
     * Each Slot gets its own anonymous key, so two of them can sit in one context instead of one
     * replacing the other.
     */
    class Slot(private val name: String, private val restored: MutableList<String>) : ThreadContextElement<String> {
        override val key = object : CoroutineContext.Key<Slot> {}

        override fun updateThreadContext(context: CoroutineContext) = "before $name"

        override fun restoreThreadContext(context: CoroutineContext, oldState: String) {
            restored += oldState
        }
    }

    @Test
    fun parseBigDecimal() {
        fun parse(text: String) = WidgetHelper.parseBigDecimal(text.length, text.toCharArray(), 4)
        // 12.345e2 moves the point two places, giving 1234.5 with scale 1, which BigDecimal.equals
        // also compares.
        assertEquals(BigDecimal("1234.5"), parse("12.345e2"))
        assertEquals(BigDecimal("-1234567890.5"), parse("-1234567890.5"))
        assertThrows(NumberFormatException::class.java) { parse("1.2.3") }
    }

    @Test
    fun threadContextCalls() {
        val plain = CoroutineName("plain")
        val tagged = Tag() + plain
        // Only the context holding a Tag counts as enabled; a CoroutineName alone does not.
        assertFalse(WidgetHelper.isEnabled(plain))
        assertTrue(WidgetHelper.isEnabled(tagged))
        // Merging must hand on a copy of the Tag made by copyForChild, seen as copied being true.
        assertTrue(WidgetHelper.mergeFilters(tagged, plain, false)[Tag]!!.copied)
        assertEquals(0, WidgetHelper.requireValue(plain))
        assertEquals(1, WidgetHelper.requireValue(tagged))
        // With no thread-context element, resolveSpan returns the shared noThreadElementsToken;
        // with one, it returns a ThreadStateHolder whose first element is that Tag.
        assertSame(WidgetHelper.noThreadElementsToken, WidgetHelper.resolveSpan(plain, null))
        assertSame(tagged[Tag], (WidgetHelper.resolveSpan(tagged, null) as ThreadStateHolder).elements[0])
        WidgetHelper.checkResult(plain, WidgetHelper.noThreadElementsToken)
        val restored = mutableListOf<String>()
        val two = Slot("a", restored) + Slot("b", restored)
        // Slot a is added before b, yet b's old state is restored first, so restoring runs in
        // reverse of the order the elements were added.
        WidgetHelper.checkResult(two, WidgetHelper.resolveSpan(two, null))
        assertEquals(listOf("before b", "before a"), restored)
    }

    @Test
    fun dispatchToParentSavesTheStateInTheUndispatchedFrame() {
        val saved = mutableListOf<Any?>()
        val undispatched = object : UndispatchedJob {
            override fun callerFrame(): StackFrame? = null

            override fun saveThreadContext(context: CoroutineContext, state: Any?) {
                saved += state
            }
        }
        val middle = object : StackFrame { override fun callerFrame() = undispatched }
        val frame = object : Resumable { override fun callerFrame() = middle }
        // A context without UndispatchedKey gives null and saves nothing. With it, the search
        // walks from frame to middle and stops at the UndispatchedJob, which saves the state once
        // and is returned.
        assertNull(WidgetHelper.dispatchToParent(frame, EmptyCoroutineContext, "s"))
        assertSame(undispatched, WidgetHelper.dispatchToParent(frame, UndispatchedKey(), "s"))
        assertEquals(listOf<Any?>("s"), saved)
    }

    @Test
    fun collectFlow() = runBlocking {
        val seen = mutableListOf<Any?>()
        // Capacity 4 lets the sends finish before anything receives, since runBlocking runs them
        // on one thread; a plain close ends collection after 1 and 2.
        WidgetHelper.collectFlow({ seen += it }, ChannelProducer(Channel<Any?>(4).apply { send(1); send(2); close() }), false)
        assertEquals(listOf<Any?>(1, 2), seen)
        val cause = IOException("closed")
        val closed = ChannelProducer(Channel<Any?>(4).apply { send(3); close(cause) })
        // A channel closed with a cause still delivers 3, then collectFlow throws that same cause.
        assertSame(cause, runCatching { WidgetHelper.collectFlow({ seen += it }, closed, true) }.exceptionOrNull())
        assertEquals(listOf<Any?>(1, 2, 3), seen)
        val error = IllegalStateException("sink")
        val open = Channel<Any?>(4).apply { send(4); send(5) }
        // When the sink throws, collectFlow rethrows its error and cancels the still-open channel,
        // whose cancellation exception has the sink's error as cause.
        assertSame(error, runCatching { WidgetHelper.collectFlow({ throw error }, ChannelProducer(open), true) }.exceptionOrNull())
        assertSame(error, open.receiveCatching().exceptionOrNull()?.cause)
    }

    @Test
    fun subscribeWithHandsTheNodeToTheJob() {
        val registered = mutableListOf<Pair<Boolean, CompletionNode>>()
        val ref = object : DisposableHandle { override fun dispose() {} }
        val job = object : CompletionSource {
            override fun registerNode(onCancelling: Boolean, node: CompletionNode): DisposableHandle {
                registered += onCancelling to node
                return ref
            }
        }
        val node = CompletingNode {}
        // subscribeWith must pass the onCancelling flag and the node straight to registerNode and
        // return its handle unchanged.
        assertSame(ref, WidgetHelper.subscribeWith(job, true, node))
        assertEquals(listOf(true to node), registered)
    }

    @Test
    fun setTooltipSetsAndClears() {
        val view = View(RuntimeEnvironment.getApplication())
        WidgetHelper.setTooltip(view, "dica")
        assertEquals("dica", view.tooltipText)
        WidgetHelper.setTooltip(view, null)
        assertNull(view.tooltipText)
    }

    @Test
    fun forOrientation() {
        val manager = object : ItemLayoutManager {}
        // Orientations 0 and 1 each give an ItemOrientationHelper owned by the manager with that
        // orientation, while 2 throws.
        assertSame(manager, WidgetHelper.forOrientation(manager, 0)!!.getOwner())
        assertEquals(0, (WidgetHelper.forOrientation(manager, 0) as ItemOrientationHelper).orientation)
        assertEquals(1, (WidgetHelper.forOrientation(manager, 1) as ItemOrientationHelper).orientation)
        assertThrows(IllegalArgumentException::class.java) { WidgetHelper.forOrientation(manager, 2) }
    }
}
