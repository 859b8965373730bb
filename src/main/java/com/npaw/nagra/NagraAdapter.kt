/*
 * Turns callbacks from an OTVVideoView player into analytics events for PlayerAdapter. ExoPlayer
 * state, seek and play-when-ready changes, and MediaPlayer errors, become start, join, buffer,
 * seek, pause, stop and error events. Join is reported in two steps: the first fireJoin only
 * freezes a copy of the join chrono and starts a 250 ms timer, and a later call reports it. A seek
 * that begins during that delay sets seekToJoin, so the matching seek end reports the join in
 * place of a seek. Metrics come from the player's statistics, and reflection on declared fields
 * reaches the inner OTVMediaPlayer and ExoPlayer for the URI, title and a fallback resolution.
 */
package com.npaw.nagra

import android.media.MediaPlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.Chrono
import com.npaw.core.util.StringUtil
import com.npaw.core.util.Timer
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log
import nagra.otv.sdk.OTVMediaPlayer
import nagra.otv.sdk.OTVVideoView
import com.npaw.analytics.utils.Log.analytics

open class NagraAdapter(player: OTVVideoView) : PlayerAdapter<OTVVideoView>(player), Player.Listener, MediaPlayer.OnErrorListener {

    /**
     * Polls every 100 ms from the first start until a fireJoin stops it, so join can be found from
     * playhead movement alone.
     */
    private var joinTimer : Timer? = null
    /**
     * Reference position for the join timer; null until a tick sees a non-zero playhead, and reset
     * to null on each first start.
     */
    private var startPlayhead : Double? = null
    /**
     * Index into availableBitrates matched by the last rendition read, or -1 when nothing matched
     * or playback ended.
     */
    private var lastBitrateIndex: Int = -1
    /**
     * Join chrono frozen at the first fireJoin; the delayed timer writes its stop time back into
     * chronos.join.
     */
    private var jointimeChrono: Chrono? = null
    private var delayedJoinTimer : Timer? = null
    /**
     * True from the first fireJoin until fireDelayedJoin reports the join.
     */
    private var delayingJoin: Boolean = false
    /**
     * Set when a seek begins while join is delayed; it blocks both the seek begin event and the
     * delayed report until seek end.
     */
    private var seekToJoin: Boolean = false

    init {
        // Listeners and both timers are in place as soon as the adapter is built.
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.addExoEventListener(this)
        player?.setOnErrorListener(this)

        // Old timers are destroyed before being replaced, so calling registerListeners again
        // leaves no second timer running.
        joinTimer?.destroy()
        joinTimer = createJoinTimer()
        delayedJoinTimer?.destroy()
        delayedJoinTimer = createDelayedJoinTimer()
    }

    override fun unregisterListeners() {
        // Nulling the timers makes the later stops in stopTimers do nothing.
        joinTimer?.destroy()
        joinTimer = null

        delayedJoinTimer?.destroy()
        delayedJoinTimer = null

        //Remove listener
        player?.removeEventListener(C.TRACK_TYPE_VIDEO, this)

        super.unregisterListeners()
    }

    private fun createJoinTimer() : Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // A null playhead also leaves startPlayhead null, so the next tick tries again.
                val start = startPlayhead
                if (start == null) {
                    // First non-zero playhead becomes the reference
                    startPlayhead = playhead?.takeIf { it != 0.0 }
                    return
                }
                // With startPlayhead 12.0, a tick that reads 12.1 fires join, while 12.0 or less
                // keeps polling.
                playhead?.takeIf { it > start }?.run {
                    fireJoin()
                    Log.analytics.debug("Detected join time at playhead: $this")
                }
            }
        }, 100L)
    }

    private fun createDelayedJoinTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // With no seek pending, join's stop time is set back to the frozen snapshot, so
                // the 250 ms delay is not counted in join time.
                if(!seekToJoin)
                    jointimeChrono?.run {
                        chronos.join.stop()
                        chronos.join.stopTime = this.stopTime
                        jointimeChrono=null
                    }
                // delayingJoin is still true here, so fireJoin reports the join, unless a seek is
                // pending, in which case it only stops the timers and seek end reports it.
                this@NagraAdapter.fireJoin()
            }
        }, 250L)
    }

    /**
     * Returns null when the inner ExoPlayer can't be reached; otherwise the title is read on that
     * player's application looper.
     */
    override val title: String?
        get() {
            //Read on the player's application looper
            val exoplayer = exoplayerInternalPlayer ?: return null

            //Get result and return
            return TaskUtil.runSyncIn(exoplayer.applicationLooper) {
                exoplayer.currentMediaItem?.mediaMetadata?.title?.toString()
            }
        }

    override fun onPlaybackStateChanged(playbackState: Int) {
        var debugStr ="onPlaybackStateChanged: "
        // Any other state value is only logged.
        when (playbackState) {
            Player.STATE_IDLE -> {
                debugStr += "STATE_IDLE"
            }
            Player.STATE_BUFFERING -> {
                debugStr += "STATE_BUFFERING"
                stateChangedBuffering()
            }
            Player.STATE_READY -> {
                debugStr += "STATE_READY"
                stateChangedReady()
            }
            Player.STATE_ENDED -> {
                debugStr += "STATE_ENDED"
                stateChangedEnded()
            }
        }
        Log.analytics.debug(debugStr)
    }

    protected open fun stateChangedBuffering() {
        fireBufferBegin()
    }

    protected open fun stateChangedEnded() {
        fireStop()
        lastBitrateIndex=-1
    }

    /**
     * fireJoin runs before fireSeekEnd: if a seek is pending during the delay, fireJoin does
     * nothing, and fireSeekEnd then clears seekToJoin and reports the join.
     */
    protected open fun stateChangedReady() {
        fireJoin()
        fireSeekEnd()
        fireBufferEnd()
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Log.analytics.debug("onPositionDiscontinuity: reason - $reason")
        // Position jumps for other reasons send no event.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            fireSeekBegin()
        }
    }

    override fun fireSeekBegin(convertFromBuffer: Boolean?, params: MutableMap<String, String>?) {
        // While join is delayed, a seek is only remembered and no seek begin is sent.
        if(delayingJoin) seekToJoin=true
        else super.fireSeekBegin(convertFromBuffer,params)
    }

    override fun fireSeekEnd(params: MutableMap<String, String>?) {
        // Read before the branch below clears seekToJoin.
        val seeking = flagsState.isSeeking || seekToJoin
        if(!seekToJoin)
            super.fireSeekEnd(params)
        else{
            seekToJoin=false
            // delayingJoin is still true and seekToJoin is now false, so this call reports the
            // join at once.
            fireJoin(params)
        }

        // A seek that ends with the player not playing is also reported as a pause.
        if (player?.isPlaying == false && seeking)  firePause()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Resume is fired before start on every play request; start's own check stops the join
        // setup from running twice.
        if (playWhenReady) {
            fireResume()
            fireStart()
        }
        else {
            firePause()
        }
        Log.analytics.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    override fun fireStart(params : MutableMap<String, String>?) {
        // Read before super.fireStart so that only the first start resets startPlayhead and starts
        // join polling.
        val started = flagsState.isStarted
        super.fireStart(params)
        if(!started){
            startPlayhead=null
            if (!flags.isJoined.get()) {
                joinTimer?.start()
            }
        }
    }

    /**
     * The first call only starts the delay. A later call, from the delay timer or from a seek end,
     * reports the join. No call reports it while a seek is still pending, and once joined no call
     * starts the delay again.
     */
    override fun fireJoin(params: MutableMap<String, String>?) {
        // Each call stops both timers first, so polling ends once any join path runs.
        stopTimers()
        // Once joined and no longer delaying, neither branch runs, so later calls do nothing.
        if(delayingJoin && !seekToJoin) fireDelayedJoin(params)
        else if(!delayingJoin && !flagsState.isJoined) delayingJoin()
    }

    private fun stopTimers(){
        joinTimer?.stop()
        delayedJoinTimer?.stop()
    }

    private fun delayingJoin() {
        delayingJoin=true
        // The copy is stopped here, and its stop time marks the end of join before the delay.
        jointimeChrono = chronos.join.copy()
        jointimeChrono?.stop()
        delayedJoinTimer?.start()
    }

    private fun fireDelayedJoin(params: MutableMap<String, String>?) {
        // Cleared before reporting so that a later call no longer takes this branch.
        delayingJoin=false
        super.fireJoin(params)
    }

    override val playerName: String?
        get() = "Nagra"

    override val duration: Double?
        get() {
            //player is null, exit
            val player=player ?: return null

            //Get duration
            val duration=player.duration

            // Milliseconds to seconds, for example 90000 gives 90.0; -1 gives null.
            return if (duration != -1) duration/1000.0 else null
        }

    /**
     * Position in milliseconds divided by 1000, so 1500 gives 1.5.
     */
    override val playhead: Double?
        get() {
            //player is null, exit
            val player=player ?: return null

            //Get playhead
            return player.currentPosition/1000.0
        }

    override val droppedFrames: Int?
        get() {
            return player?.renderingStatistics?.frameDrops
        }

    override val isLive: Boolean?
        get() {
            val isPlayheadRunning = playhead != null && playhead != 0.0
            // Before join, and while the playhead is still null or 0.0, the result is false even
            // when duration is -1; after that, a duration of -1 means live.
            return if (flagsState.isJoined || isPlayheadRunning) {
                player?.duration == -1
            } else {
                false
            }
        }

    /**
     * Read by reflection from the view's mCurrentUri field; null when the field is missing or not
     * a String.
     */
    override val resource: String?
        get() = currentUri

    private val currentUri: String?
        get() {
            //Exit if player is null
            val player = player ?: return null

            // A missing field, denied access or any other failure gives null.
            return try {
                //Get field
                val field = player.javaClass.getDeclaredField("mCurrentUri")

                //Make it accessible
                field.isAccessible = true

                //Get object from field
                val value = field[player]

                //Return as target type
                value as? String
            } catch (ignored: Throwable) {
                null
            }
        }

    /**
     * Goes from the view to its mPlayer field, then from that player to its mExoPlayer field; null
     * at any failed step.
     */
    private val exoplayerInternalPlayer: ExoPlayer?
        get() {
            return try {
                //Get player instance, hidden field
                val otvPlayer = internalPlayer

                //If otvPlayer is null, exit with null
                if (otvPlayer  == null) return null

                //Get field
                val field = otvPlayer.javaClass.getDeclaredField("mExoPlayer")

                //Make it accessible
                field.isAccessible = true

                //Get object from field
                val value = field[otvPlayer]

                //Return as target type
                value as? ExoPlayer
            } catch (ignored: Throwable) {
                null
            }
        }

    private val internalPlayer: OTVMediaPlayer?
        get() {
            return try {
                //Get player instance, hidden field
                val playerInstance = player ?: return null

                //Get field
                val field = playerInstance.javaClass.getDeclaredField("mPlayer")

                //Make it accessible
                field.isAccessible = true

                //Get object from field
                val value = field[playerInstance]

                //Return as target type
                value as? OTVMediaPlayer
            } catch (ignored: Throwable) {
                null
            }
        }

    override val playerVersion: String?
        get() {
            // Reads VERSION_NAME from the player SDK's BuildConfig; if that class or field can't
            // be read, the fixed fallback is used, and the result is prefixed with the player
            // name.
            val version= try {
                // Accessing the field
                val clazz = Class.forName("nagra.otv.sdk.BuildConfig")
                val field = clazz.getField("VERSION_NAME")
                field.get(null) as String
            } catch (e: Throwable){
                "5.33.0.1699364183"         //Fallback when BuildConfig is not found
            }

            return "$playerName-$version"
        }

    override val adapterVersion: String
        get() {
            return "7.3.8"
        }

    override val bitrate: Long?
        get() {
            // Gives null whenever totalBytes has a value; the selected bitrate is returned only
            // when total bytes are unknown.
            return if (totalBytes != null) null else realBitrate
        }

    private val realBitrate: Long?
        get() = player?.networkStatistics?.adaptiveStreaming?.selectedBitrate?.toLong()

    override val framesPerSecond: Double?
        get() = player?.renderingStatistics?.framesPerSecond?.toDouble()

    override val rendition: String?
        get() {
            // With available bitrates [800000, 1500000] and a selected bitrate of 1500000, the
            // scan gives index 1 and bitrate 1500000.0; with no match, bitrate stays 0.0 and the
            // index -1.
            var bitrate = 0.0
            var index=-1
            player?.networkStatistics?.adaptiveStreaming?.availableBitrates?.forEachIndexed { i, it ->
                realBitrate?.run {
                    if(toInt() == it) {
                        bitrate = toDouble()
                        index=i
                    }
                }
            }

            var height : Long = 0L
            var width : Long = 0L
            (player ?: return null).run {
                lastBitrateIndex=index
                playbackStatistics.resolution.run {
                    height = first.toLong()
                    width = second.toLong()
                }
            }

            // Fall back to the ExoPlayer video format when statistics have no resolution
            if (height<=0 || width <= 0){
                exoplayerInternalPlayer?.run{
                    // The format is read on the ExoPlayer's application looper; a null format
                    // leaves both values as they were.
                    TaskUtil.runSyncIn(applicationLooper){
                        videoFormat?.run {
                            height = this.height.toLong()
                            width = this.width.toLong()
                        }
                    }
                }
            }

            // Height and width are narrowed to Int before being formatted with the bitrate.
            return StringUtil.rendition(height.toInt(), width.toInt(), bitrate)
        }

    override val throughput: Long?
        get() = player?.networkStatistics?.usage?.downloadBitrate?.toLong()

    override val totalBytes: Long?
        get() = player?.networkStatistics?.usage?.bytesDownloaded?.toLong()

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // For MEDIA_ERROR_UNKNOWN the name comes from extra. Every other value is named from what
        // alone. Unmatched codes keep both numbers in the message.
        val msg = when (what) {
            //MediaPlayer errors
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> when (extra) {
                MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "MEDIA_ERROR_UNSUPPORTED ($extra)"
                MediaPlayer.MEDIA_ERROR_MALFORMED -> "MEDIA_ERROR_MALFORMED ($extra)"
                MediaPlayer.MEDIA_ERROR_IO -> "MEDIA_ERROR_IO ($extra)"
                MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "MEDIA_ERROR_TIMED_OUT ($extra)"
                else -> "MEDIA_ERROR_UNKNOWN ($what | $extra)"
            }
            //Nagra errors
            -3400 -> "MEDIA_ERROR_CONTENT_TOKEN ($what)"
            -3300 -> "MEDIA_ERROR_THUMBNAIL ($what)"
            -3200 -> "MEDIA_ERROR_PROVISION ($what)"
            -3100 -> "MEDIA_ERROR_SSP ($what)"
            -3009 -> "MEDIA_ERROR_CONNECT_SESSION_INVAILD ($what)"
            -3008 -> "MEDIA_ERROR_CONNECT_MEDIASERVER_RESET ($what)"
            -3007 -> "MEDIA_ERROR_CONNECT_MEDIASERVER_DIED ($what)"
            -3006 -> "MEDIA_ERROR_CONNECT_PROVISION_FAILURE ($what)"
            -3005 -> "MEDIA_ERROR_CONNECT_DECRYPTION_FAILURE ($what)"
            -3004 -> "MEDIA_ERROR_CONNECT_NOT_PROVISIONED ($what)"
            -3003 -> "MEDIA_ERROR_CONNECT_KEY_STATUS_INVALID ($what)"
            -3002 -> "MEDIA_ERROR_CONNECT_LICENSE_FETCH_FAILURE ($what)"
            -3001 -> "MEDIA_ERROR_CONNECT_UNKNOWN ($what)"
            -3000 -> "MEDIA_ERROR_CONNECT ($what)"
            -2003 -> "MEDIA_ERROR_PAK_ACCESS_DENIED ($what)"
            -2002 -> "MEDIA_ERROR_PAK_LICENSE_FETCH_FAILURE ($what)"
            -2001 -> "MEDIA_ERROR_PAK_UNKNOWN ($what)"
            -2000 -> "MEDIA_ERROR_PAK ($what)"
            -1362 -> "MEDIA_ERROR_LICENSE_NO_KEY ($what)"
            -1361 -> "MEDIA_ERROR_LICENSE_DRM_SESSION_FAILURE ($what)"
            -1360 -> "MEDIA_ERROR_LICENSE_SCHEME_DATA_FAILURE ($what)"
            -1359 -> "MEDIA_ERROR_LICENSE_SESSION_FAILURE ($what)"
            -1358 -> "MEDIA_ERROR_LICENSE_KEY_EXPIRED ($what)"
            -1357 -> "MEDIA_ERROR_DECODER_ERROR ($what)"
            -1356 -> "MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED ($what)"
            -1355 -> "MEDIA_ERROR_OPY_DRM_DECRYPTION_FAILURE ($what)"
            -1354 -> "MEDIA_ERROR_OPY_SSM_TEARDOWN_FAILURE ($what)"
            -1353 -> "MEDIA_ERROR_OPY_SSM_RENEWAL_FAILURE ($what)"
            -1352 -> "MEDIA_ERROR_OPY_SSM_SETUP_FAILURE ($what)"
            -1351 -> "MEDIA_ERROR_OPY_LICENSE_EXPIRED ($what)"
            -1350 -> "MEDIA_ERROR_OPY_LICENSE_INVALID ($what)"
            5100 -> "MEDIA_ERROR_AUDIO_TRACK_INIT_FAILED ($what)"
            else -> "MEDIA_ERROR_UNKNOWN ($what | $extra)"
        }
        Log.analytics.verbose("NagraAdapter onError: what: $what extra: $extra msg: $msg")
        // The code is both numbers, for example what -3002 with extra 0 gives "-3002 | 0" and the
        // message "MEDIA_ERROR_CONNECT_LICENSE_FETCH_FAILURE (-3002)".
        fireError("$what | $extra", msg)
        return false
    }
}
