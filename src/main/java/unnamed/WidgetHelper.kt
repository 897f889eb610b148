/*
 * Gathers abstract window, annotation and orientation contracts for subclasses with a companion of
 * static helpers used by separate parts of the app. In the widget path, saveAndRefresh writes
 * strings into the "cifra_widget" preferences and then redraws every placed widget through
 * updateWidget, which reads the same keys back. parseBigDecimal checks signs, the decimal point
 * and the exponent in one pass, then builds the value in chunks through parseDecimalRange. The
 * coroutine-context helpers fold a context with FoldStep instances, and resolveSpan produces the
 * state object that checkResult later takes back. setTooltip, collectFlow and subscribeWith stand
 * on their own.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.animation.PathInterpolator
import android.widget.RemoteViews
import br.pessoal.cifra.push.CifraWidget
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.flow.FlowCollector
import java.lang.annotation.Annotation
import java.lang.reflect.AnnotatedElement
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Holds no state of its own; subclasses supply every abstract member and may override the empty
 * hooks.
 */
abstract class WidgetHelper : VisibilityCallbacks {
    /**
     * Receives both bar styles, the window, a child view, the layout direction and whether
     * navigation-bar contrast is enforced, so one call can apply the whole window appearance.
     */
    abstract fun applyWindowState(
        statusBarStyle: BarStyle,
        navigationBarStyle: BarStyle,
        window: Window,
        child: View,
        isRtl: Boolean,
        isNavColorContrastEnforced: Boolean,
    )

    abstract fun getAnnotatedElement(): AnnotatedElement

    abstract fun withAnnotation(annotation: Annotation): WidgetHelper

    abstract fun isAnnotated(annotation: Annotation): Boolean

    abstract fun getAnnotation(annotationClass: Class<out Annotation>): Annotation?

    abstract fun getOwner(): OwnerInfo

    abstract fun getName(): String

    abstract fun getRawType(): Class<*>

    abstract fun getPolicy(): PolicyInfo

    abstract fun getTarget(): TargetInfo

    /**
     * Empty default, so subclasses override only the hooks they need.
     */
    open fun onWindowAttached(window: Window) {}

    override fun onShow() {}

    override fun onHide() {}

    /**
     * The view is used only for its context, against which three theme attributes are resolved,
     * each with its own second value (300, 150, 100).
     */
    constructor(view: View) {
        PathInterpolator(0.1f, 0.1f, 0f, 1f)
        val ctx = view.context

        ThemeUtils.resolveDuration(ctx, 2130969464, 300)
        ThemeUtils.resolveDuration(ctx, 2130969469, 150)
        ThemeUtils.resolveDuration(ctx, 2130969468, 100)
    }

    constructor(layoutManager: ItemLayoutManager) {
        Rect()
    }

    constructor()

    constructor(unused: Int)

    companion object {
        @JvmStatic
        fun isEnabled(context: CoroutineContext): Boolean = context.fold(false, FoldStep(2)) as Boolean

        @JvmStatic
        fun subscribeWith(
            job: CompletionSource,
            onCancelling: Boolean,
            node: CompletionNode
        ): DisposableHandle {
            if (job is CompletionSource) {
                return job.registerNode(onCancelling, node)
            }
            // The wrapper follows the node's own isOnCancelling flag, and both wrapper kinds
            // forward to node.invoke.
            val subscriber = if (node.isOnCancelling()) {
                CancellingNode(node::invoke)
            } else {
                CompletingNode(node::invoke)
            }
            return job.registerNode(onCancelling, subscriber)
        }

        // Example "-12.5e3": the sign sets start to 1 and negative, '.' is at 3, '5' counts one
        // fractional digit, 'e' is at 5, the exponent is 3, the scale becomes 1 - 3 = -2 and end
        // becomes 5; 12E+3 plus 5E+2 gives 1.25E+4, which is negated to -1.25E+4.
        @JvmStatic
        fun parseBigDecimal(
            length: Int,
            chars: CharArray,
            chunkSize: Int,
        ): BigDecimal {
            var end = length
            var exponentIndex = -1
            var decimalPointIndex = -1
            var negative = false
            var start = 0
            var decimalDigits = 0
            var hasSign = false
            var hasExponentSign = false
            for (i in 0 until length) {
                val char = chars[i]
                when {
                    // A sign before the exponent marker moves start past it, so digit ranges never
                    // include it; a sign after the marker is only counted, because it stays in the
                    // exponent text that is parsed later.
                    char == '+' -> {
                        if (exponentIndex < 0) {
                            if (hasSign) {
                                throw NumberFormatException("Multiple signs in number")
                            }
                            start = i + 1
                            hasSign = true
                        } else {
                            if (hasExponentSign) {
                                throw NumberFormatException("Multiple signs in exponent")
                            }
                            hasExponentSign = true
                        }
                    }
                    char == '-' -> {
                        if (exponentIndex < 0) {
                            if (hasSign) {
                                throw NumberFormatException("Multiple signs in number")
                            }
                            start = i + 1
                            hasSign = true
                            negative = true
                        } else {
                            if (hasExponentSign) {
                                throw NumberFormatException("Multiple signs in exponent")
                            }
                            hasExponentSign = true
                        }
                    }
                    char == '.' -> {
                        if (decimalPointIndex >= 0) {
                            throw NumberFormatException("Multiple decimal points")
                        }
                        decimalPointIndex = i
                    }
                    // Only one marker is allowed; its index later splits mantissa from exponent.
                    char == 'e' || char == 'E' -> {
                        if (exponentIndex >= 0) {
                            throw NumberFormatException("Multiple exponent markers")
                        }
                        exponentIndex = i
                    }
                    else -> {
                        // Digits after the decimal point and before the exponent set the scale.
                        if (decimalPointIndex >= 0 && exponentIndex == -1) {
                            decimalDigits++
                        }
                    }
                }
            }
            var exponent = 0
            if (exponentIndex >= 0) {
                // The exponent text keeps its sign, and toInt accepts a leading '+' or '-'; an
                // exponent outside Int range throws NumberFormatException here.
                exponent = String(chars, exponentIndex + 1, length - exponentIndex - 1).toInt()
                val exponentLong = exponent.toLong()
                val adjustedScale = decimalDigits - exponentLong
                // The subtraction is done in Long so it cannot wrap; for example, 1 fractional
                // digit with exponent Int.MIN_VALUE gives 2147483649, which is rejected.
                if (adjustedScale > Int.MAX_VALUE || adjustedScale < Int.MIN_VALUE) {
                    throw NumberFormatException("Scale out of range: $adjustedScale while adjusting scale $decimalDigits to exponent $exponentLong")
                }
                decimalDigits = adjustedScale.toInt()
                // From here on the mantissa ends at the marker, so exponent characters are never
                // read as digits.
                end = exponentIndex
            }
            var bigDecimal = when {
                decimalPointIndex >= 0 -> {
                    // The fraction is scaled down by its own length; in "12.5e3" the integer part
                    // 12 gets 10^3 and the fraction 5 gets 10^(3 - 1).
                    val fractionLength = end - decimalPointIndex - 1
                    parseDecimalRange(
                        chars,
                        start,
                        decimalPointIndex - start,
                        exponent,
                        chunkSize
                    ).add(
                        parseDecimalRange(
                            chars,
                            decimalPointIndex + 1,
                            fractionLength,
                            exponent - fractionLength,
                            chunkSize
                        )
                    )
                }
                else -> {
                    parseDecimalRange(
                        chars,
                        start,
                        end - start,
                        exponent,
                        chunkSize
                    )
                }
            }
            // A zero scale leaves the scale produced by the additions as it is.
            if (decimalDigits != 0) {
                bigDecimal = bigDecimal.setScale(decimalDigits)
            }
            // The sign is applied last, because both digit ranges start after the sign character.
            if (negative) {
                bigDecimal = bigDecimal.negate()
            }
            return bigDecimal
        }

        @JvmStatic
        fun mergeFilters(own: CoroutineContext, incoming: CoroutineContext, enabled: Boolean): CoroutineContext {
            val ownEnabled = own.fold(false, FoldStep(2)) as Boolean
            val incomingEnabled = incoming.fold(false, FoldStep(2)) as Boolean
            // If neither side passes the FoldStep(2) check, the contexts are joined unchanged.
            if (!ownEnabled && !incomingEnabled) return own.plus(incoming)
            val leaf = own.fold(EmptyCoroutineContext, FoldStep(3)) as CoroutineContext
            val incomingLeaf: CoroutineContext =
                if (incomingEnabled) incoming.fold(EmptyCoroutineContext, FoldStep(4)) as CoroutineContext else incoming
            // With CoroutineContext.plus, elements on the right replace those on the left that
            // share a key.
            return leaf.plus(incomingLeaf)
        }

        @JvmStatic
        fun requireValue(context: CoroutineContext): Any = context.fold(0, countThreadElements)!!

        @JvmStatic
        fun updateWidget(
            context: Context,
            manager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            // These keys are the ones saveAndRefresh writes.
            val prefs = context.getSharedPreferences("cifra_widget", Context.MODE_PRIVATE)
            val views = RemoteViews(context.packageName, R.layout.cifra_widget)

            val storedDate = prefs.getString("day", null)
            // Locale.US keeps the digits ASCII on any device, so the text matches the stored
            // "day"; the date uses the device's default time zone.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // A missing or different day marks the data stale, and then the stored value and lines
            // are not shown.
            val isCurrent = storedDate == today

            // Missing and empty labels both fall back to the default label string.
            val label = prefs.getString("label", null) ?: ""
            views.setTextViewText(
                R.id.widget_label,
                label.ifEmpty { context.getString(R.string.widget_default_label) },
            )

            if (isCurrent) {
                views.setTextViewText(
                    R.id.widget_value,
                    prefs.getString("value", null)?.ifEmpty { "—" } ?: "—",
                )

                // Only "bad" and "warn" change the color; any other tone, including null, uses the
                // same light color as the stale case.
                val fillColor =
                    when (prefs.getString("tone", null)) {
                        "bad" -> "#E38A73"
                        "warn" -> "#E09A4F"
                        else -> "#F4F4F5"
                    }
                views.setTextColor(R.id.widget_value, Color.parseColor(fillColor))

                views.setTextViewText(R.id.widget_line1, prefs.getString("line1", null) ?: "")
                views.setTextViewText(R.id.widget_line2, prefs.getString("line2", null) ?: "")
            } else {
                // A stale widget shows a dash, the stale message and a blank second line in place
                // of the saved data.
                views.setTextViewText(R.id.widget_value, "—")
                views.setTextColor(R.id.widget_value, Color.parseColor("#F4F4F5"))
                views.setTextViewText(R.id.widget_line1, context.getString(R.string.widget_stale))
                views.setTextViewText(R.id.widget_line2, "")
            }

            // The stamp is shown whether or not the data is current.
            views.setTextViewText(
                R.id.widget_stamp,
                prefs.getString("updated", null) ?: "",
            )

            // Tapping the widget opens the app.
            val launchIntent =
                context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.apply {
                        putExtra("route", "/")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
            if (launchIntent != null) {
                // Every widget uses the same request code, so they share one PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes its extras.
                val pending =
                    PendingIntent.getActivity(
                        context,
                        7101,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                views.setOnClickPendingIntent(R.id.widget_root, pending)
            }

            // Replaces the widget's whole layout with these views.
            manager.updateAppWidget(appWidgetId, views)
        }

        @JvmStatic
        fun forOrientation(
            layoutManager: ItemLayoutManager,
            orientation: Int,
        ): WidgetHelper? =
            when (orientation) {
                // Only 0 and 1 build a helper; any other value goes through
                // Failures.invalidArgument, and null is returned if that call returns.
                0 -> ItemOrientationHelper(layoutManager, 0)
                1 -> ItemOrientationHelper(layoutManager, 1)
                else -> {
                    Failures.invalidArgument("invalid orientation")
                    null
                }
            }

        @JvmStatic
        fun getMessagingPrefs(context: Context): SharedPreferences {
            // Falls back to the given context when applicationContext is null.
            val appContext = context.applicationContext ?: context
            return appContext.getSharedPreferences(
                "com.google.firebase.messaging",
                Context.MODE_PRIVATE,
            )
        }

        // Splits long digit runs in halves so that no single BigDecimal is built from more than chunkSize chars.
        @JvmStatic
        fun parseDecimalRange(chars: CharArray, offset: Int, length: Int, exponent: Int, chunkSize: Int): BigDecimal {
            if (length > chunkSize) {
                val half = length / 2
                // The left half is shifted by the length of the right half. Example "12345" with
                // chunkSize 2: 12 times 10^3, plus "345" split again into 3 times 10^2 plus 45,
                // gives 12345.
                return parseDecimalRange(chars, offset, half, exponent + length - half, chunkSize).add(
                    parseDecimalRange(chars, offset + half, length - half, exponent, chunkSize)
                )
            } else if (length == 0) {
                // An empty range, as in "5." or ".5", adds zero instead of reaching the BigDecimal
                // constructor with no digits.
                return BigDecimal.ZERO
            }
            return BigDecimal(chars, offset, length).scaleByPowerOfTen(exponent)
        }

        @JvmStatic
        fun saveAndRefresh(context: Context, values: LinkedHashMap<String, String?>) {
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences("cifra_widget", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            for ((key, value) in values) {
                // A null value is stored as an empty string, which updateWidget treats like a
                // missing label or value.
                editor.putString(key, value ?: "")
            }
            // apply() updates the in-memory preferences at once, so the updateWidget calls below
            // read the new values even before the disk write ends.
            editor.apply()

            val manager = AppWidgetManager.getInstance(appContext)
            val ids =
                manager.getAppWidgetIds(
                    ComponentName(appContext, CifraWidget::class.java),
                )
            // Every placed instance of the widget is redrawn, not just one.
            for (id in ids) {
                updateWidget(appContext, manager, id)
            }
        }

        @JvmStatic
        suspend fun collectFlow(collector: FlowCollector<Any?>, source: ChannelProducer, consume: Boolean) {
            // A failing sink rethrows its stored error before the channel is touched.
            if (collector is FailingSink) {
                throw collector.error
            }
            var cause: CancellationException? = null
            try {
                val it = ChannelCursor(source.channel)
                // hasNext() fills receiveResult; the value is reset afterwards, so a read without
                // a new hasNext() is detected.
                while (it.hasNext()) {
                    val element = it.receiveResult
                    if (element === ChannelSymbols.noReceiveResult) {
                        throw IllegalStateException("`hasNext()` has not been invoked")
                    }
                    it.receiveResult = ChannelSymbols.noReceiveResult
                    // The closed marker turns into the channel's own receive exception.
                    if (element === ChannelSymbols.closedMarker) {
                        throw it.channel.receiveException()
                    }
                    collector.emit(element)
                }
            } catch (e: Throwable) {
                // Other errors are wrapped so the producer is cancelled with a
                // CancellationException whose cause is the original error; the original is still
                // rethrown.
                cause = e as? CancellationException
                if (cause == null) {
                    cause = CancellationException("Channel was consumed, consumer had failed").apply {
                        initCause(e)
                    }
                }
                throw e
            } finally {
                // The producer is cancelled only when consume is set; after a normal end, cause is
                // null.
                if (consume) {
                    source.cancel(cause)
                }
            }
        }

        // countThreadElements, findThreadElement and updateThreadState are the fold steps of
        // requireValue, checkResult and resolveSpan; noThreadElementsToken stands for a count of
        // zero.
        @JvmField
        val countThreadElements = FoldStep(7)
        @JvmField
        val noOwnerToken = NamedToken(1, "NO_OWNER")
        @JvmField
        val findThreadElement = FoldStep(8)
        @JvmField
        val noThreadElementsToken = NamedToken(1, "NO_THREAD_ELEMENTS")
        @JvmField
        val closedEmptyToken = NamedToken(1, "CLOSED_EMPTY")
        @JvmField
        val updateThreadState = FoldStep(9)
        @JvmField
        val defaultSentinel = Sentinel()

        @JvmStatic
        fun setTooltip(
            view: View,
            sequence: CharSequence?
        ) {

            // From API 26 the platform shows the tooltip; below that, TooltipHandler does it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TooltipApi26.setTooltipText(view, sequence)

            } else {
                val pending: TooltipHandler? = TooltipHandler.pendingHandler
                // A pending tooltip for this view is dropped before the new text is applied.
                if (pending != null && pending.anchorView === view) {
                    TooltipHandler.setPendingHandler(null)
                }
                // Null and empty text both remove the tooltip: the handler is hidden if anchored
                // here, and the long-click and hover listeners are cleared.
                if (TextUtils.isEmpty(sequence)) {
                    val active: TooltipHandler? = TooltipHandler.activeHandler
                    if (active != null && active.anchorView === view) {
                        active.hide()
                    }
                    view.setOnLongClickListener(null)
                    view.setLongClickable(false)
                    view.setOnHoverListener(null)
                    return
                }
                // Building the handler is the whole step; this method keeps no reference to it.
                TooltipHandler(view, sequence)
            }

        }

        @JvmStatic
        fun checkResult(context: CoroutineContext, state: Any?) {
            // The token from resolveSpan means nothing was installed, so nothing is restored.
            if (state === noThreadElementsToken) return
            if (state !is ThreadStateHolder) {
                context.fold(null, findThreadElement)!!
                Failures.unexpected()
                return
            }
            val values = state.elements
            // Restores in reverse order, so the last element updated is the first restored.
            for (i in values.indices.reversed()) {
                @Suppress("UNCHECKED_CAST")
                (values[i] as ThreadContextElement<Any?>).restoreThreadContext(context, state.values[i])
            }
        }

        @JvmStatic
        fun resolveSpan(context: CoroutineContext, state: Any?): Any? {
            var obj = state
            if (obj == null) {
                // A null state means the elements have not been counted yet.
                obj = requireValue(context)
            }
            if (obj === 0) {
                return noThreadElementsToken
            }
            if (obj is Int) {
                // A nonzero count sizes the holder that updateThreadState fills; checkResult later
                // takes that holder back.
                return context.fold(ThreadStateHolder(obj, context), updateThreadState)
            }
            Failures.unexpected()
            return null
        }

        @JvmStatic
        fun dispatchToParent(
            continuation: Resumable?,
            context: CoroutineContext,
            state: Any?,
        ): UndispatchedJob? {
            var undispatched: UndispatchedJob? = null
            if (continuation != null) {
                // Only contexts with the undispatched key trigger the walk up the caller frames.
                if (context.get(UndispatchedKey.KEY) != null) {
                    var frame: StackFrame = continuation
                    // The walk starts from the continuation's caller and stops at a DispatchedJob,
                    // at the first UndispatchedJob or when no caller is left.
                    while (frame !is DispatchedJob) {
                        frame = frame.callerFrame() ?: break
                        if (frame is UndispatchedJob) {
                            undispatched = frame
                            break
                        }
                    }

                    // The found job keeps the context and state; when none is found, null is
                    // returned.
                    undispatched?.saveThreadContext(context, state)
                    return undispatched
                }
            }
            return undispatched
        }

    }
}
