/*
 * Handles the sent-SMS broadcast for one message part. It checks the action and reads the event,
 * attempt and part extras, then passes the result code to EventAlerts.recordSmsResult on a shared
 * background thread. goAsync keeps the broadcast open until that call returns or throws.
 */
package com.galbeno.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EventSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.galbeno.app.SMS_SENT") return
        val eventId = intent.getStringExtra("event_id") ?: return
        val attemptId = intent.getStringExtra("attempt") ?: return
        val partIndex = intent.getIntExtra("part", -1)
        val resultCode = resultCode
        val pendingResult = goAsync()
        executor.execute {
            runCatching {
                EventAlerts.recordSmsResult(
                    context.applicationContext,
                    eventId,
                    attemptId,
                    partIndex,
                    resultCode,
                )
            }
            // finish runs even when recording throws, because runCatching absorbs the failure.
            pendingResult.finish()
        }
    }

    companion object {
        /**
         * A single thread runs the recording tasks one at a time, in the order they were
         * submitted.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
