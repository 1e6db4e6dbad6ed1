package com.galbeno.app.auth

import android.content.Context
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

/** Asks Play services to watch for the code SMS (the SMS Retriever, which needs no SMS permission). */
internal object OtpAutofill {
    /**
     * Starts the retriever and waits for Play services to accept; false when they refuse or are
     * missing, and the code is then typed by hand. Blocks, so it runs off the main thread.
     */
    fun start(context: Context): Boolean =
        runCatching { Tasks.await(SmsRetriever.getClient(context).startSmsRetriever(), 10, TimeUnit.SECONDS) }
            .isSuccess
}
