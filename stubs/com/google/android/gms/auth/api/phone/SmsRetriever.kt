// Stands in for Google Play services' SMS Retriever (play-services-auth-api-phone), which is not on
// Maven Central and has no host build: only the members the app calls. Play services accept the
// request at once; the broadcast they would send when the code SMS arrives (or the five-minute
// wait ends) comes here from whoever plays the SMS network, such as the tests.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.concurrent.CompletableFuture

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

    @JvmStatic
    fun getClient(context: Context) = SmsRetrieverClient()
}

class SmsRetrieverClient internal constructor() {
    fun startSmsRetriever(): Task<Void> = Task(CompletableFuture.completedFuture<Void>(null))
}
