package com.daldalix.daldalix

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the background tasks and the main looper until the condition holds, for at most [tries] rounds of 20 ms. */
fun waitFor(tries: Int = 200, condition: () -> Boolean) {
    for (i in 0 until tries) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
}
