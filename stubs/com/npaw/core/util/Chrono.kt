// Stand-in for the analytics SDK's Chrono: a stopwatch on SystemClock.elapsedRealtime().
package com.npaw.core.util

import android.os.SystemClock

class Chrono {
    var startTime: Long? = null
    var stopTime: Long? = null

    /** Milliseconds from start to stop, or to now while running; -1 before start. */
    val deltaTime: Long
        get() = startTime?.let { (stopTime ?: SystemClock.elapsedRealtime()) - it } ?: -1

    fun start() {
        startTime = SystemClock.elapsedRealtime()
        stopTime = null
    }

    fun stop() {
        stopTime = SystemClock.elapsedRealtime()
    }

    fun copy() = Chrono().also {
        it.startTime = startTime
        it.stopTime = stopTime
    }
}
