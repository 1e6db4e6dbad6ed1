package com.galbeno.app.service

import com.galbeno.app.core.EventLabel
import com.galbeno.app.core.ModelEvidence
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MonitoringSession.confirmEvidence.
private class MonitoringSessionRunSession45(receiver: MonitoringSession) :
    FunctionReferenceImpl(
        3,
        receiver,
        MonitoringSession::class.java,
        "confirmEvidence",
        "confirmEvidence(JLcom/galbeno/app/core/EventLabel;Ljava/util/List;)V",
        0,
    ),
    Function3<Long, EventLabel, List<ModelEvidence>, Unit> {
    /**
     * Passes the timestamp, label and evidence through in the same order, unchanged, to
     * confirmEvidence on the bound session.
     */
    override fun invoke(callbackAtMs: Long, label: EventLabel, evidence: List<ModelEvidence>) {
        (receiver as MonitoringSession).confirmEvidence(callbackAtMs, label, evidence)
    }
}
