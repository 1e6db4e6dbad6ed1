/*
 * Sends SMS through the platform SmsManager for the default SMS subscription. problem() checks for
 * messaging support and the SEND_SMS permission, then caches that subscription id. split() and
 * send() build a manager for the cached id and throw IllegalStateException unless problem() has
 * first returned null.
 */
package com.galbeno.app.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

/** Sends through the default SMS subscription that problem() last resolved. */
class AndroidSmsGateway(
    private val context: Context,
    private val managerFactory: (Int) -> SmsManager = { subscription ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscription)
        else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subscription)
    }
) : SmsGateway {
    // Starts invalid, so split() and send() fail their check until problem() resolves a
    // subscription.
    private var subscription = SubscriptionManager.INVALID_SUBSCRIPTION_ID

    override fun problem(): String? {
        val feature = if (Build.VERSION.SDK_INT >= 33) PackageManager.FEATURE_TELEPHONY_MESSAGING
        else PackageManager.FEATURE_TELEPHONY
        if (!context.packageManager.hasSystemFeature(feature)) return "unsupported"
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            return "permission_missing"
        subscription = SubscriptionManager.getDefaultSmsSubscriptionId()
        return if (validSubscription()) null else "no_sim"
    }

    // Rejects negative ids, including INVALID_SUBSCRIPTION_ID (-1), and Int.MAX_VALUE.
    private fun validSubscription() = subscription >= 0 && subscription != Int.MAX_VALUE

    private fun manager(): SmsManager {
        check(validSubscription())
        return managerFactory(subscription)
    }

    override fun split(text: String): List<String> =
        manager().divideMessage(text)

    override fun send(number: String, parts: List<String>, callbacks: List<PendingIntent>) {
        // With one part, callbacks must hold exactly one intent or single() throws. Multipart
        // sends copy both lists into ArrayList for the API. No delivery intents are passed.
        if (parts.size == 1) manager().sendTextMessage(number, null, parts.single(), callbacks.single(), null)
        else manager().sendMultipartTextMessage(
            number, null, ArrayList(parts), ArrayList(callbacks), null
        )
    }
}
