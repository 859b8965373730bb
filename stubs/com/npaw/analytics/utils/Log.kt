// Stand-in for the analytics SDK's logger of the analytics layer.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val logger = SharedLog.Logger("Analytics")

    val SharedLog.analytics: SharedLog.Logger
        get() = logger
}
