// Stand-in for the analytics SDK's shared logging: named loggers that write through android.util.Log.
package com.npaw.shared.extensions

object Log {
    class Logger(private val tag: String) {
        fun debug(message: String) {
            android.util.Log.d(tag, message)
        }

        fun verbose(message: String) {
            android.util.Log.v(tag, message)
        }
    }
}
