/*
 * Scroll view that reports every vertical scroll position and, separately, signals when scrolling
 * has paused. onScrollChanged forwards y and stamps lastScrollTime. The first scroll after an idle
 * period starts one main-thread coroutine, which polls that stamp and calls the stopped listener
 * once 30 ms pass without scrolling, with calls spaced at least 60 ms apart. Both listeners are
 * lateinit and must be set before the first scroll.
 */
package com.daldalix.daldalix

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class EditScrollView(context: Context?, attrs: AttributeSet?) : NestedScrollView(context!!, attrs) {
    private lateinit var mOnScrollViewListener: OnScrollViewListener
    private lateinit var onScrollStoppedListener: OnScrollStoppedListener
    /**
     * Time of the last stopped notification, used to keep notifications at least 60 ms apart.
     */
    private var lastNotifyTime = 0.toLong()
    /**
     * -1 means no watcher is running; any other value is the time of the latest scroll in
     * milliseconds.
     */
    private var lastScrollTime = (-1).toLong()
    interface OnScrollViewListener {
        fun onScrolled(y: Int)
    }
    interface OnScrollStoppedListener {
        fun onScrollStopped()
    }
    fun setOnScrollStoppedListener(l: OnScrollStoppedListener) {
        onScrollStoppedListener = l
    }
    fun setOnScrollViewListener(onScrollViewListener: OnScrollViewListener) {
        mOnScrollViewListener = onScrollViewListener
    }
    override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
        super.onScrollChanged(x, y, oldX, oldY)
        mOnScrollViewListener.onScrolled(y)
        // Start watching for the scrolling to stop
        if (lastScrollTime == -1L &&
            lastScrollTime == -1.toLong()) {
            // Dispatchers.Main queues the coroutine, so it first runs after this call returns,
            // when the assignment below already holds the current time and the loop condition is
            // true.
            CoroutineScope(Dispatchers.Main).launch {
                while (lastScrollTime != -1L) {
                    // 30 ms without a new scroll counts as stopped.
                    if (System.currentTimeMillis() - lastScrollTime > 30 &&
                        lastScrollTime != (-1).toLong()
                    ) {
                        yield()
                        if (System.currentTimeMillis() - lastNotifyTime > 60.toLong()) {
                            onScrollStoppedListener.onScrollStopped()
                            lastNotifyTime = System.currentTimeMillis()
                        }
                        val notifiedScrollTime = lastScrollTime
                        delay(60)
                        // Resetting to -1 ends this loop and lets the next scroll start a new
                        // watcher; a scroll during the delay keeps this one watching.
                        if (lastScrollTime == notifiedScrollTime) lastScrollTime = -1
                    }
                    delay(30)
                }
            }
        }
        lastScrollTime = System.currentTimeMillis()
    }
}
