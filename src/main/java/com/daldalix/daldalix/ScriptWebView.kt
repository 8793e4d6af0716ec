package com.daldalix.daldalix

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class ScriptWebView : WebView {
    var lastScrollTime: Long = -1
    private var lastStopNotifyTime : Long = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // -1 means no stop-poller is running.
        lastScrollTime = -1
    }

    constructor(context: Context?) : super(context!!)

    fun interface OnScrollChangedCallback {
        fun onScrolled(top: Int)
    }

    interface OnScrollStoppedListener {
        fun onScrollStopped()
    }

    /**
     * Both must be set before the first scroll, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mOnScrollChangedCallback: OnScrollChangedCallback
    private lateinit var onScrollStoppedListener: OnScrollStoppedListener

    fun setOnScrollChangedCallback(onScrollChangedCallback: OnScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback
    }

    fun setOnScrollStoppedListener(l: OnScrollStoppedListener) {
        onScrollStoppedListener = l
    }

    /**
     * Loads the HTML on the calling (main) thread; it must not switch threads, as runBlocking
     * callers wait for it there.
     */
    fun loadHtmlWithBlueMarkers(application: Application, html: String?) {
        loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null)
    }

    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop)
        mOnScrollChangedCallback.onScrolled(top)
        // A poller starts only when none is running. Each later scroll refreshes lastScrollTime,
        // which keeps it waiting.
        if (lastScrollTime == -1L) {
            // Polls until scrolling has paused, then notifies the stopped listener
            CoroutineScope(Dispatchers.Main).launch {
                while (lastScrollTime != -1L) {
                    // If scrolling last moved at t=1000, after more than 30 ms of quiet the
                    // listener is notified (at most once per 60 ms). Sixty ms later, -1 ends the
                    // loop, unless a newer scroll came meanwhile.
                    if (System.currentTimeMillis() - lastScrollTime > 30 && lastScrollTime != -1L) {
                        yield()
                        if (System.currentTimeMillis() - lastStopNotifyTime > 60L) {
                            onScrollStoppedListener.onScrollStopped()
                            lastStopNotifyTime = System.currentTimeMillis()
                        }
                        val notifiedScrollTime = lastScrollTime
                        delay(60)
                        if (lastScrollTime == notifiedScrollTime) lastScrollTime = -1
                    }
                    delay(30)
                }
            }
        }
        // This is set after the check, so the first scroll starts the poller.
        lastScrollTime = System.currentTimeMillis()
    }

    companion object
}
