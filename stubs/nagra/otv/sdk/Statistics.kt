// Stand-in for the OTV player SDK's statistics: plain holders of what the device would measure.
package nagra.otv.sdk

class RenderingStatistics {
    var frameDrops = 0
    var framesPerSecond = 0f
}

class NetworkStatistics {
    val adaptiveStreaming = AdaptiveStreaming()
    var usage: Usage? = null

    class AdaptiveStreaming {
        var selectedBitrate = 0
        var availableBitrates = intArrayOf()
    }

    class Usage(val downloadBitrate: Int, val bytesDownloaded: Long)
}

class PlaybackStatistics {
    /** First the height, then the width. */
    var resolution = Pair(0, 0)
}
