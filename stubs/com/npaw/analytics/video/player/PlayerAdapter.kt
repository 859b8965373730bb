// Stand-in for the analytics SDK's PlayerAdapter, the host that loads an adapter: it keeps the
// bookkeeping the adapter relies on and hands each event that passes to [eventListener].
package com.npaw.analytics.video.player

import com.npaw.core.util.Chrono
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps atomic flags that gate each fire call. Start passes once until stop, and join passes only
 * after start and once. Pause, resume, seek and buffer events pass only after join, and only when
 * their flag changes. Stop resets the flags and the join chrono, while fireError always passes.
 * Events that pass go to eventListener, and join adds joinDuration, the ms measured by the join
 * chrono from start.
 */
open class PlayerAdapter<T>(player: T) {
    val player: T? = player

    /** Receives each event that passes, with its params. */
    var eventListener: ((event: String, params: Map<String, String>) -> Unit)? = null

    var flags = Flags()
        private set
    val flagsState = FlagsState()
    val chronos = Chronos()

    class Flags {
        val isStarted = AtomicBoolean()
        val isJoined = AtomicBoolean()
        val isPaused = AtomicBoolean()
        val isSeeking = AtomicBoolean()
        val isBuffering = AtomicBoolean()
    }

    inner class FlagsState {
        val isStarted get() = flags.isStarted.get()
        val isJoined get() = flags.isJoined.get()
        val isSeeking get() = flags.isSeeking.get()
    }

    class Chronos {
        var join = Chrono()
    }

    open fun registerListeners() {}
    open fun unregisterListeners() {}

    open val title: String? get() = null
    open val playerName: String? get() = null
    open val duration: Double? get() = null
    open val playhead: Double? get() = null
    open val droppedFrames: Int? get() = null
    open val isLive: Boolean? get() = null
    open val resource: String? get() = null
    open val playerVersion: String? get() = null
    open val adapterVersion: String? get() = null
    open val bitrate: Long? get() = null
    open val framesPerSecond: Double? get() = null
    open val rendition: String? get() = null
    open val throughput: Long? get() = null
    open val totalBytes: Long? get() = null

    open fun fireStart(params: MutableMap<String, String>? = null) {
        if (flags.isStarted.getAndSet(true)) return
        chronos.join.start()
        emit("start", params)
    }

    open fun fireJoin(params: MutableMap<String, String>? = null) {
        if (!flags.isStarted.get() || flags.isJoined.getAndSet(true)) return
        if (chronos.join.stopTime == null) chronos.join.stop()
        emit("join", mapOf("joinDuration" to chronos.join.deltaTime.toString()) + params.orEmpty())
    }

    open fun firePause(params: MutableMap<String, String>? = null) = change(flags.isPaused, true, "pause", params)
    open fun fireResume(params: MutableMap<String, String>? = null) = change(flags.isPaused, false, "resume", params)

    // convertFromBuffer is taken as given: this stand-in keeps buffers and seeks apart.
    open fun fireSeekBegin(convertFromBuffer: Boolean? = null, params: MutableMap<String, String>? = null) =
        change(flags.isSeeking, true, "seekBegin", params)
    open fun fireSeekEnd(params: MutableMap<String, String>? = null) = change(flags.isSeeking, false, "seekEnd", params)
    open fun fireBufferBegin(params: MutableMap<String, String>? = null) = change(flags.isBuffering, true, "bufferBegin", params)
    open fun fireBufferEnd(params: MutableMap<String, String>? = null) = change(flags.isBuffering, false, "bufferEnd", params)

    open fun fireStop(params: MutableMap<String, String>? = null) {
        if (!flags.isStarted.get()) return
        flags = Flags()
        chronos.join = Chrono()
        emit("stop", params)
    }

    open fun fireError(code: String, message: String) = emit("error", mapOf("errorCode" to code, "errorMessage" to message))

    /** Passes an event only once joined, and only when it changes its flag. */
    private fun change(flag: AtomicBoolean, value: Boolean, event: String, params: Map<String, String>?) {
        if (flags.isJoined.get() && flag.getAndSet(value) != value) emit(event, params)
    }

    private fun emit(event: String, params: Map<String, String>?) {
        eventListener?.invoke(event, params.orEmpty())
    }
}
