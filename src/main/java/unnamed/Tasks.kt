package unnamed

import android.os.Handler
import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

class TaskHandle {
    @JvmField
    val listenerQueue = ConcurrentLinkedQueue<TaskListener>()

    @Volatile
    var isComplete = false
        private set
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set

    fun complete(result: Any?, exception: Exception?) {
        synchronized(this) {
            check(!isComplete) { "Task is already complete" }
            this.result = result
            this.exception = exception
            isComplete = true
        }
        notifyListeners()
    }

    // Each queued listener is polled off once, so it hears of the task once.
    fun notifyListeners() {
        if (!isComplete) return
        while (true) {
            val listener = listenerQueue.poll() ?: return
            listener.onComplete(this)
        }
    }
}

class TaskSource {
    @JvmField
    val task = TaskHandle()

    fun setResult(result: Any?) = task.complete(result, null)

    fun setException(exception: Exception) = task.complete(null, exception)
}

object Tasks {
    @JvmStatic
    fun forException(exception: Exception): TaskHandle = TaskSource().apply { setException(exception) }.task
}

object Threads {
    @JvmField
    val MAIN: Executor = object : Executor {
        override fun execute(command: Runnable) {
            Handler(Looper.getMainLooper()).post(command)
        }
    }
}

class TaskListener(private val executor: Executor, private val callback: InvokeCallback) {
    fun onComplete(task: TaskHandle) = executor.execute { callback.onComplete(task) }
}

class TokenRunnable(kind: Int, private val messaging: FirebaseMessaging, private val source: TaskSource) : Runnable {
    override fun run() {
        val token = try {
            messaging.fetchToken()
        } catch (error: Exception) {
            source.setException(error)
            return
        }
        source.setResult(token)
    }
}

class InvokeCallback(kind: Int, private val invoke: Invoke) {
    fun onComplete(task: TaskHandle) {
        val error = task.exception
        if (error == null) {
            invoke.resolve(JSObject().put("token", task.result))
        } else {
            invoke.reject(error.message, null)
        }
    }
}
