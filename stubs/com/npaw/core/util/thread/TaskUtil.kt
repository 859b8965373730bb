// Stand-in for the analytics SDK's TaskUtil.
package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask

object TaskUtil {
    /** Runs [block] on [looper]'s thread, directly when already on it, and returns its value. */
    fun <T> runSyncIn(looper: Looper, block: () -> T): T {
        if (looper.isCurrentThread) return block()
        val task = FutureTask(block)
        Handler(looper).post(task)
        return task.get()
    }
}
