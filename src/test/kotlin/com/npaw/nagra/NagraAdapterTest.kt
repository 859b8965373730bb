/*
 * Checks what NagraAdapter reports as an OTVVideoView plays, seeks, pauses, ends and fails, both
 * through real ExoPlayer playback of a short tone and by calling its player callbacks
 * (onPlaybackStateChanged, onPositionDiscontinuity, onError) directly. The listener set in init is
 * the one sink: it appends each event name to events in order and stores its params and clock time
 * under that name, so a repeated event keeps only its latest values. Time moves only when advance
 * idles the main looper, and runUntil alternates that with short real sleeps until an awaited
 * event appears. Many figures assume a 250 ms join delay, which joinDuration leaves out.
 */
package com.npaw.nagra

import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.Player
import nagra.otv.sdk.NetworkStatistics
import nagra.otv.sdk.OTVVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NagraAdapterTest {
    private val view = OTVVideoView(RuntimeEnvironment.getApplication())
    private val adapter = NagraAdapter(view)
    private val events = mutableListOf<String>()
    private val params = mutableMapOf<String, Map<String, String>>()
    /**
     * Times come from SystemClock.elapsedRealtime(), which Robolectric moves only as the main
     * looper is idled, so differences between entries are exact test-clock milliseconds.
     */
    private val at = mutableMapOf<String, Long>()
    private val tone = javaClass.getResource("/tone.wav")!!.toString()

    init {
        adapter.eventListener = { event, eventParams ->
            events += event
            params[event] = eventParams
            at[event] = SystemClock.elapsedRealtime()
        }
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** Moves the clock in small steps, so that ExoPlayer's playback thread keeps up, until [event]. */
    private fun runUntil(event: String) {
        // 3000 steps of 10 ms allow up to 30 s of looper time; the 2 ms real sleep lets
        // ExoPlayer's own thread post its callbacks before the clock moves again.
        repeat(3000) {
            if (event in events) return
            advance(10)
            Thread.sleep(2)
        }
        fail("no $event in $events")
    }

    private fun play() {
        view.setVideoPath(tone, "A tone")
        view.start()
        runUntil("join")
    }

    /** Joins with no media: play, then the player's STATE_READY and the join delay. */
    private fun join() {
        // With no media, play() is enough for start, but ExoPlayer will never reach READY, so that
        // state is fed straight to the adapter.
        view.start()
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        advance(250)
    }

    @Test
    fun attachListensToThePlayerAndDetachStopsListening() {
        join()
        adapter.unregisterListeners()
        view.pause()
        assertEquals(listOf("start", "join"), events)
    }

    @Test
    fun playReportsStartThenJoinWithAJoinTimeLeavingTheDelayOut() {
        play()
        assertEquals(listOf("start", "join"), events)
        // The clock gap from start to join is 250 ms longer than the reported joinDuration,
        // because the delay before join is not counted.
        assertEquals(at["join"]!! - at["start"]!! - 250, params["join"]!!["joinDuration"]!!.toLong())
    }

    @Test
    fun pauseResumeAndTheEndAreReported() {
        play()
        view.pause()
        view.start()
        runUntil("stop")
        assertEquals(listOf("start", "join", "pause", "resume", "stop"), events)
    }

    @Test
    fun seekIsReportedWithItsBuffering() {
        play()
        view.seekTo(500)
        runUntil("bufferEnd")
        assertEquals(listOf("start", "join", "seekBegin", "bufferBegin", "seekEnd", "bufferEnd"), events)
        // A seek right after a later READY is a seek too: join is not delayed again.
        events.clear()
        view.seekTo(1000)
        runUntil("bufferEnd")
        assertEquals(listOf("seekBegin", "bufferBegin", "seekEnd", "bufferEnd"), events)
    }

    @Test
    fun playerErrorIsReportedWithItsName() {
        // ExoPlayer's file-not-found error lies in its 2000 range, which the view passes on as
        // what 1, MEDIA_ERROR_UNKNOWN, with extra -1004, MEDIA_ERROR_IO.
        view.setVideoPath("/no/such/file.wav", "Missing")
        runUntil("error")
        // errorCode keeps both numbers, while the message names the extra alone, because what is
        // only UNKNOWN and -1004 is known.
        assertEquals(mapOf("errorCode" to "1 | -1004", "errorMessage" to "MEDIA_ERROR_IO (-1004)"), params["error"])
    }

    @Test
    fun contentFiguresComeFromThePlayer() {
        play()
        assertEquals("A tone", adapter.title)
        assertEquals(tone, adapter.resource)
        assertEquals(1.5, adapter.duration!!, 0.0)
        assertTrue(adapter.playhead!! > 0)
        assertEquals(false, adapter.isLive)
    }

    @Test
    fun qualityFiguresComeFromTheStatisticsAndBitrateYieldsToTotalBytes() {
        view.renderingStatistics.frameDrops = 2
        view.renderingStatistics.framesPerSecond = 25f
        view.networkStatistics.adaptiveStreaming.selectedBitrate = 800_000
        view.networkStatistics.adaptiveStreaming.availableBitrates = intArrayOf(400_000, 800_000)
        // Height comes first: 720 high by 1280 wide, printed as 1280x720; 800000 is among the
        // available bitrates, so it adds 800Kbps.
        view.playbackStatistics.resolution = Pair(720, 1280)
        assertEquals(800_000L, adapter.bitrate)
        assertEquals("1280x720@800Kbps", adapter.rendition)
        assertEquals(25.0, adapter.framesPerSecond!!, 0.0)
        assertEquals(2, adapter.droppedFrames)
        // Once usage is set, throughput and totalBytes come from it and bitrate turns null.
        view.networkStatistics.usage = NetworkStatistics.Usage(1_200_000, 12_044)
        assertEquals(1_200_000L, adapter.throughput)
        assertEquals(12_044L, adapter.totalBytes)
        assertNull(adapter.bitrate)
    }

    @Test
    fun renditionTakesTheSelectedBitrateOnlyWhenItIsAvailable() {
        view.networkStatistics.adaptiveStreaming.selectedBitrate = 800_000
        // 800000 is not in the list, so the rendition is the size alone.
        view.networkStatistics.adaptiveStreaming.availableBitrates = intArrayOf(400_000)
        view.playbackStatistics.resolution = Pair(720, 1280)
        assertEquals("1280x720", adapter.rendition)
    }

    @Test
    fun identityNamesThePlayerItsVersionAndTheAdapter() {
        assertEquals("Nagra", adapter.playerName)
        assertEquals("Nagra-" + nagra.otv.sdk.BuildConfig.VERSION_NAME, adapter.playerVersion)
        assertEquals("7.3.8", adapter.adapterVersion)
    }

    @Test
    fun joinTimerTakesTheFirstNonZeroPlayheadAndAsksOncePastIt() {
        // With no media the playhead is 0 until seekTo moves it: first to 2000, then past that to
        // 2100 at 400 ms. The join arrives between 749 and 750 ms, and its duration, 750 - 0 - 250
        // = 500, leaves the delay out.
        view.start()
        advance(100)
        view.seekTo(2000)
        advance(300)
        view.seekTo(2100)
        advance(100)
        advance(249)
        assertEquals(listOf("start"), events)
        advance(1)
        assertEquals(listOf("start", "join"), events)
        assertEquals(at["join"]!! - at["start"]!! - 250, params["join"]!!["joinDuration"]!!.toLong())
    }

    @Test
    fun destroyedJoinTimerAsksForNothing() {
        view.start()
        adapter.unregisterListeners()
        view.seekTo(2000)
        advance(100)
        view.seekTo(2100)
        advance(1000)
        assertEquals(listOf("start"), events)
    }

    @Test
    fun onlyASeekBeginsASeekAndAStoppedPlayerIsPausedAfterIt() {
        join()
        adapter.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_AUTO_TRANSITION)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        advance(250)
        assertEquals(listOf("start", "join"), events)
        adapter.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(listOf("start", "join", "seekBegin", "seekEnd", "pause"), events)
    }

    @Test
    fun seekDuringTheJoinDelayIsFoldedIntoTheJoin() {
        view.start()
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        adapter.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)
        // The seek came during the join delay, so 400 ms pass with no join and no seek events.
        advance(400)
        assertEquals(listOf("start"), events)
        // The next READY joins at once, and with nothing playing it is followed by pause; the
        // whole wait counts: 400 - 0 = 400 ms.
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(listOf("start", "join", "pause"), events)
        assertEquals(at["join"]!! - at["start"]!!, params["join"]!!["joinDuration"]!!.toLong())
    }

    @Test
    fun errorsAreNamedFromWhatOrExtraAndLeftUnhandled() {
        // onError answers false, which for an OnErrorListener means the error is left unhandled.
        // What 1 is UNKNOWN, so the name is sought from extra 7, which is unknown too, so both
        // numbers stay in the message.
        assertFalse(adapter.onError(null, 1, 7))
        assertEquals("MEDIA_ERROR_UNKNOWN (1 | 7)", params["error"]!!["errorMessage"])
        adapter.onError(null, -3400, 7)
        // -3400 is a known what, so it names the error by itself.
        assertEquals("MEDIA_ERROR_CONTENT_TOKEN (-3400)", params["error"]!!["errorMessage"])
        adapter.onError(null, 42, 7)
        assertEquals(mapOf("errorCode" to "42 | 7", "errorMessage" to "MEDIA_ERROR_UNKNOWN (42 | 7)"), params["error"])
    }

    @Test
    fun unknownDurationGivesNullAndIsLiveWaitsForJoin() {
        // The view gives -1 while ExoPlayer's duration is unset, and the adapter turns that into
        // null.
        assertNull(adapter.duration)
        assertEquals(false, adapter.isLive)
        join()
        // isLive stays false until join; after join it is true while the duration is still
        // unknown.
        assertEquals(true, adapter.isLive)
    }
}
