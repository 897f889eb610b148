package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

class NotificationBuilder(private val context: Context, private val channelId: String) {
    @JvmField
    val notification = Notification()

    @JvmField
    var contentTitle: CharSequence? = null

    @JvmField
    var contentText: CharSequence? = null

    @JvmField
    var contentIntent: PendingIntent? = null

    private var style: BigTextStyle? = null

    fun setStyle(style: BigTextStyle) {
        this.style = style
    }

    fun setFlag(mask: Int, on: Boolean) {
        notification.flags = if (on) notification.flags or mask else notification.flags and mask.inv()
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId) else Notification.Builder(context)
        builder.setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
        style?.let { builder.setStyle(Notification.BigTextStyle().bigText(it.bigText)) }
        return builder.build().also { it.flags = it.flags or notification.flags }
    }

    companion object {
        private const val MAX_LENGTH = 5 * 1024

        @JvmStatic
        fun ellipsize(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}

class BigTextStyle(kind: Int) {
    @JvmField
    var bigText: CharSequence? = null
}

class Notifier(private val context: Context) {
    fun show(id: Int, notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }
}
