/*
 * Runs the adapter end to end in one Robolectric test that asserts nothing and prints instead:
 * every reported event with its clock time and params, and the adapter's figures once joined.
 */
package com.npaw.nagra

import android.os.Looper
import android.os.SystemClock
import nagra.otv.sdk.NetworkStatistics
import nagra.otv.sdk.OTVVideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The app's part: makes a player view and the adapter on it, plays a short tone, seeks, pauses
 * and resumes, then points the view at a missing file, printing what the adapter reports.
 * Run with `mvn -B -q test -Dtest=NagraExample`.
 *
 * tone.wav is µ-law, for which Robolectric has no decoder: ExoPlayer plays it silently on the
 * clock that this example moves, as a device would in real time.
 */
@RunWith(RobolectricTestRunner::class)
class NagraExample {
    /**
     * Filled by the listener and polled by runUntil, which waits on event names only.
     */
    private val events = mutableListOf<String>()

    @Test
    fun play() {
        val view = OTVVideoView(RuntimeEnvironment.getApplication())
        val adapter = NagraAdapter(view)
        // An empty params map prints as nothing instead of {}.
        adapter.eventListener = { event, params ->
            events += event
            println("${SystemClock.elapsedRealtime()} ms: $event ${params.ifEmpty { "" }}")
        }
        // Figures that the device would measure.
        view.renderingStatistics.frameDrops = 2
        view.renderingStatistics.framesPerSecond = 25f
        view.networkStatistics.adaptiveStreaming.selectedBitrate = 800_000
        view.networkStatistics.adaptiveStreaming.availableBitrates = intArrayOf(400_000, 800_000)
        view.playbackStatistics.resolution = Pair(720, 1280)

        view.setVideoPath(javaClass.getResource("/tone.wav")!!.toString(), "A tone")
        view.start()
        runUntil("join")
        with(adapter) {
            println("  title=$title resource=$resource duration=$duration playhead=$playhead isLive=$isLive")
            println("  bitrate=$bitrate rendition=$rendition framesPerSecond=$framesPerSecond droppedFrames=$droppedFrames")
            // Setting usage here, after the first figures, shows in the next line how throughput
            // and totalBytes take over and bitrate turns null.
            view.networkStatistics.usage = NetworkStatistics.Usage(1_200_000, 12_044)
            println("  throughput=$throughput totalBytes=$totalBytes, so bitrate=$bitrate")
            println("  playerName=$playerName playerVersion=$playerVersion adapterVersion=$adapterVersion")
        }
        view.seekTo(500)
        runUntil("seekEnd")
        view.pause()
        runUntil("pause")
        view.start()
        // Runs the tone to its end, which brings stop.
        runUntil("stop")

        // The same view and adapter take a missing path next; the failure reaches the adapter as
        // error.
        view.setVideoPath("/no/such/file.wav", "Missing")
        runUntil("error")
    }

    /** Moves the main looper's clock on in small steps, letting ExoPlayer's thread keep up. */
    private fun runUntil(event: String) {
        repeat(3000) {
            if (event in events) return
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        // Unlike the test helper, this only prints, so a missing event does not stop the rest;
        // 3000 steps of 10 ms make the 30 s.
        println("no $event after 30 s")
    }
}
