package unnamed

import java.io.Closeable

object Strings {
    @JvmStatic
    fun startsWith(text: String, prefix: String): Boolean = text.startsWith(prefix)
}

object Closeables {
    @JvmStatic
    fun closeSuppressed(closeable: Closeable, error: Throwable) {
        try {
            closeable.close()
        } catch (closeError: Throwable) {
            error.addSuppressed(closeError)
        }
    }
}
