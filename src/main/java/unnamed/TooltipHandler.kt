package unnamed

import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast

object TooltipApi26 {
    @JvmStatic
    fun setTooltipText(view: View, text: CharSequence?) = view.setTooltipText(text)
}

// Tooltips below API 26: a long click shows the text at once, hovering shows it after a delay.
class TooltipHandler(@JvmField val anchorView: View, private val text: CharSequence?) :
    View.OnLongClickListener, View.OnHoverListener {
    private var toast: Toast? = null

    init {
        anchorView.setOnLongClickListener(this)
        anchorView.setOnHoverListener(this)
        anchorView.isLongClickable = true
    }

    override fun onLongClick(v: View): Boolean {
        show()
        return true
    }

    override fun onHover(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                setPendingHandler(this)
                anchorView.postDelayed({
                    if (pendingHandler === this) {
                        setPendingHandler(null)
                        show()
                    }
                }, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                if (pendingHandler === this) setPendingHandler(null)
                hide()
            }
        }
        return false
    }

    private fun show() {
        activeHandler?.hide()
        toast = Toast.makeText(anchorView.context, text, Toast.LENGTH_LONG).also { it.show() }
        activeHandler = this
    }

    fun hide() {
        toast?.cancel()
        toast = null
        if (activeHandler === this) activeHandler = null
    }

    companion object {
        @JvmField
        var pendingHandler: TooltipHandler? = null

        @JvmField
        var activeHandler: TooltipHandler? = null

        @JvmStatic
        fun setPendingHandler(handler: TooltipHandler?) {
            pendingHandler = handler
        }
    }
}
