package com.cleversolutions

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, and Robolectric's clock with it, in 10 ms steps while the library's own
 * thread works in real time: until the condition holds (40 s of clock at most), or for a while.
 */
object Looping {
    fun until(condition: () -> Boolean) {
        var steps = 0
        while (!condition()) {
            if (steps++ > 4000) throw AssertionError("condition not met")
            step()
        }
    }

    fun forMillis(ms: Long) {
        repeat((ms / 10).toInt()) { step() }
    }

    /**
     * Lets the library's thread finish what is due before a test ends: Robolectric clears the
     * main looper then, and a wait of that thread for the main thread would outlive the test.
     */
    fun settle() = forMillis(300)

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }
}
