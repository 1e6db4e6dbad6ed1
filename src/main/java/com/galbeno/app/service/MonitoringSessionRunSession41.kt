package com.galbeno.app.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MonitoringSession.preparationGuard.
private class MonitoringSessionRunSession41(receiver: MonitoringSession) :
    FunctionReferenceImpl(0, receiver, MonitoringSession::class.java, "preparationGuard", "preparationGuard()V", 0),
    Function0<Unit> {
    /**
     * Each invoke runs preparationGuard on the bound session and returns Unit.
     */
    override fun invoke() {
        (receiver as MonitoringSession).preparationGuard()
    }
}
