package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The library's threads: the main thread and one background thread of its own. Delays are in ms.
 */
object CASHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("CASHandler").apply { start() }
    private val handler = Handler(thread.looper)

    /** Set by the manager with the application context, for the network check. */
    @Volatile
    internal var context: Context? = null

    private fun schedule(target: Handler, delay: Long, action: () -> Unit): CASJob {
        val task = Runnable { action() }
        target.postDelayed(task, delay)
        return CASJob { target.removeCallbacks(task) }
    }

    /** Runs on the background thread. */
    fun post(delay: Long = 0, action: () -> Unit): CASJob = schedule(handler, delay, action)

    /** Runs on the main thread. */
    fun main(delay: Long = 0, action: () -> Unit): CASJob = schedule(mainHandler, delay, action)

    /** Runs on the background thread, at once when already on it. */
    fun selft(action: () -> Unit) {
        if (Looper.myLooper() == thread.looper) action() else handler.post(action)
    }

    /** Every [period] ms on the background thread until cancelled. */
    fun repeating(period: Long, action: () -> Unit): CASJob {
        val task = object : Runnable {
            override fun run() {
                action()
                handler.postDelayed(this, period)
            }
        }
        handler.postDelayed(task, period)
        return CASJob { handler.removeCallbacks(task) }
    }

    /**
     * Runs [task] on the main thread and waits for its result, at most [timeout] seconds; 0 waits
     * as long as it takes. On the main thread it runs at once.
     */
    @Throws(TimeoutException::class)
    fun <T> awaitMain(timeout: Long, task: Callable<T>): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return task.call()
        val future = FutureTask(task)
        mainHandler.post(future)
        return if (timeout > 0) future.get(timeout, TimeUnit.SECONDS) else future.get()
    }

    /** The same for a yes-or-no answer, which the generic form cannot infer from an agent. */
    @JvmName("awaitMainBoolean")
    @Throws(TimeoutException::class)
    fun awaitMain(timeout: Long, task: Callable<Boolean>): Boolean = awaitMain<Boolean>(timeout, task)

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }
}
