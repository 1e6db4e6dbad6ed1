package com.galbeno.app.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MonitoringSession.preparationGuard.
private class MonitoringSessionRunSession1(receiver: MonitoringSession) :
    FunctionReferenceImpl(0, receiver, MonitoringSession::class.java, "preparationGuard", "preparationGuard()V", 0),
    Function0<Unit> {
    /**
     * Calls preparationGuard on the session captured at construction; it takes no arguments.
     */
    override fun invoke() {
        (receiver as MonitoringSession).preparationGuard()
    }
}
