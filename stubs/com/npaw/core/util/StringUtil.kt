// Stand-in for the analytics SDK's StringUtil.
package com.npaw.core.util

object StringUtil {
    /** "WIDTHxHEIGHT@bitrate", leaving out either part that is missing; null when both are. */
    fun rendition(height: Int, width: Int, bitrate: Double): String? {
        val size = if (width > 0 && height > 0) "${width}x$height" else null
        val rate = when {
            bitrate <= 0 -> null
            bitrate < 1e3 -> "${bitrate.toLong()}bps"
            bitrate < 1e6 -> "%.0fKbps".format(bitrate / 1e3)
            else -> "%.2fMbps".format(bitrate / 1e6)
        }
        return listOfNotNull(size, rate).joinToString("@").ifEmpty { null }
    }
}
