package com.galbeno.app.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Takes the SMS Retriever's broadcast and hands [onCode] the code read from the message by
 * [AuthInput.sms], or null when the retriever's wait ran out.
 */
internal class OtpSmsReceiver(private val onCode: (String?) -> Unit) : BroadcastReceiver() {
    /** Registers on [context]; only a sender holding Play services' permission can reach it. */
    fun register(context: Context) {
        context.registerReceiver(
            this,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_EXPORTED else 0,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        @Suppress("DEPRECATION")
        val status = intent.getParcelableExtra<Status>(SmsRetriever.EXTRA_STATUS) ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> onCode(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.let(AuthInput::sms))
            CommonStatusCodes.TIMEOUT -> onCode(null)
        }
    }
}
