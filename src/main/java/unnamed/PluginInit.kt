package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object FirebaseHolder {
    @JvmField
    @Volatile
    var app: Context? = null

    @JvmStatic
    fun app(): Context =
        app ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call PluginInit.init(Context) first.")
}

object PluginInit {
    // Once per process: the application object stands for the process.
    @JvmStatic
    fun init(context: Context) {
        val app = context.applicationContext ?: context
        synchronized(this) {
            if (FirebaseHolder.app === app) return
            FirebaseHolder.app = app
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("cifra_news", "Notícias", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
    }
}
