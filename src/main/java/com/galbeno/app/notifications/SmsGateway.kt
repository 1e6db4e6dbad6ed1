/*
 * Abstracts SMS sending: report a problem, split text, and send parts with PendingIntent
 * callbacks.
 */
package com.galbeno.app.notifications

import android.app.PendingIntent

interface SmsGateway {
    fun problem(): String?
    fun split(text: String): List<String>
    fun send(number: String, parts: List<String>, callbacks: List<PendingIntent>)
}
