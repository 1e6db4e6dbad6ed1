package com.galbeno.app.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MonitoringSession.preparationGuard.
private class MonitoringSessionRunSessionModelDir1(receiver: MonitoringSession) :
    FunctionReferenceImpl(0, receiver, MonitoringSession::class.java, "preparationGuard", "preparationGuard()V", 0),
    Function0<Unit> {
    /**
     * Holds the session and invokes its preparationGuard, with no arguments, whenever called.
     */
    override fun invoke() {
        (receiver as MonitoringSession).preparationGuard()
    }
}
