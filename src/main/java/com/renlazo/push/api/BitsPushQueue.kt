package com.renlazo.push.api

import android.os.Handler
import android.os.HandlerThread

class BitsPushQueue {

    private var handler: Handler? = null
    private var thread: HandlerThread? = null

    /**
     * Synchronized so concurrent posts cannot start two worker threads.
     */
    @Synchronized
    fun post(runnable: Runnable) {
        if (thread == null || handler == null) {
            thread = HandlerThread("BITS-PUSH-API-WORKER")
            thread!!.start()
            handler = Handler(thread!!.looper)
        }
        handler!!.post(runnable)
        // Stop the worker thread once no more work is queued
        handler!!.post {
            // Handler.post messages carry what 0, so the thread quits only when nothing further is
            // queued. The check holds the queue's lock, so a post cannot slip in between.
            synchronized(this) {
                if (handler?.hasMessages(0) == false) {
                    thread!!.quit()
                    thread = null
                    handler = null
                }
            }
        }
    }
}
