package unnamed

class KeyValue(@JvmField val first: String, @JvmField val second: String?)

object Maps {
    // HashMap grows past three quarters of its capacity.
    @JvmStatic
    fun capacity(expectedSize: Int): Int = (expectedSize / 0.75f).toInt() + 1
}
