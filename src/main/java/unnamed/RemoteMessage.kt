package unnamed

import android.os.Bundle

class RemoteMessage(@JvmField val bundle: Bundle) {
    @JvmField
    var notification: MessagePayload? = null

    // The message's own data: FCM's keys are left out.
    fun getData(): Map<String, String> {
        val data = LinkedHashMap<String, String>()
        for (key in bundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key in FCM_KEYS) continue
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            if (value is String) data[key] = value
        }
        return data
    }

    private companion object {
        val FCM_KEYS = setOf("from", "message_type", "collapse_key")
    }
}

class NotificationParams(private val bundle: Bundle) {
    fun getString(key: String): String? = bundle.getString("gcm.n.$key") ?: bundle.getString("gcm.notification.$key")

    companion object {
        @JvmStatic
        fun isNotification(bundle: Bundle): Boolean =
            bundle.getString("gcm.n.e") == "1" || bundle.getString("gcm.notification.e") == "1"
    }
}

class MessagePayload(params: NotificationParams) {
    @JvmField
    val title: String? = params.getString("title")

    @JvmField
    val body: String? = params.getString("body")
}
