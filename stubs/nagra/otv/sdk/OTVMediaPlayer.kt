// Stand-in for the OTV player SDK's media player: it holds the ExoPlayer that plays.
package nagra.otv.sdk

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer

class OTVMediaPlayer(context: Context) {
    internal val mExoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
}
