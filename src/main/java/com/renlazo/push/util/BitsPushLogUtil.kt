/*
 * Writes debug messages under one fixed tag when the caller enables logging.
 */
package com.renlazo.push.util

import android.util.Log

object BitsPushLogUtil {

    fun appLog(
        isLoggingEnabled: Boolean,
        log: String
    ) {
        if (!isLoggingEnabled) return
        Log.d("BITS_PUSH_LOG", log)
    }

}
