// Stand-in for the OTV player SDK's video view: it hands playback on to ExoPlayer, through its
// OTVMediaPlayer, and reports ExoPlayer's errors to its MediaPlayer.OnErrorListener.
package nagra.otv.sdk

import android.content.Context
import android.media.MediaPlayer
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

/**
 * Passes playback calls on to the OTVMediaPlayer's ExoPlayer, with duration reading -1 while
 * unknown. ExoPlayer errors reach the error listener as MEDIA_ERROR_UNKNOWN, with extra
 * MEDIA_ERROR_IO for codes 2000–2999, MEDIA_ERROR_MALFORMED for codes 3000–3999, and the raw code
 * otherwise. removeEventListener ignores trackType.
 */
class OTVVideoView(context: Context) : FrameLayout(context) {
    private val mPlayer = OTVMediaPlayer(context)
    private val exoPlayer get() = mPlayer.mExoPlayer
    private var mCurrentUri: String? = null
    private var errorListener: MediaPlayer.OnErrorListener? = null

    /** Filled by the host with what the device measures. */
    val renderingStatistics = RenderingStatistics()
    val networkStatistics = NetworkStatistics()
    val playbackStatistics = PlaybackStatistics()

    val duration: Int
        get() = exoPlayer.duration.let { if (it == C.TIME_UNSET) -1 else it.toInt() }
    val currentPosition: Int get() = exoPlayer.currentPosition.toInt()
    val isPlaying: Boolean get() = exoPlayer.isPlaying

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                val extra = when (error.errorCode) {
                    in 2000..2999 -> MediaPlayer.MEDIA_ERROR_IO
                    in 3000..3999 -> MediaPlayer.MEDIA_ERROR_MALFORMED
                    else -> error.errorCode
                }
                errorListener?.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra)
            }
        })
    }

    fun setVideoPath(path: String, title: String?) {
        mCurrentUri = path
        val metadata = MediaMetadata.Builder().setTitle(title).build()
        exoPlayer.setMediaItem(MediaItem.Builder().setUri(path).setMediaMetadata(metadata).build())
        exoPlayer.prepare()
    }

    fun start() = exoPlayer.play()
    fun pause() = exoPlayer.pause()
    fun seekTo(ms: Int) = exoPlayer.seekTo(ms.toLong())

    fun addExoEventListener(listener: Player.Listener) = exoPlayer.addListener(listener)
    fun removeEventListener(trackType: Int, listener: Player.Listener) = exoPlayer.removeListener(listener)

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        errorListener = listener
    }
}
