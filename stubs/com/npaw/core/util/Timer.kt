// Stand-in for the analytics SDK's Timer: ticks every interval on the main looper.
package com.npaw.core.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {
    interface TimerEventListener {
        /** [delta] is the time in ms since the previous tick, or since start. */
        fun onTimerEvent(delta: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var lastTick = 0L

    private val tick: Runnable = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            // Posted first, so that a listener that stops the timer also cancels this tick.
            handler.postDelayed(this, intervalMs)
            listener.onTimerEvent(now - lastTick)
            lastTick = now
        }
    }

    fun start() {
        stop()
        lastTick = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, intervalMs)
    }

    fun stop() = handler.removeCallbacks(tick)

    fun destroy() = stop()
}
