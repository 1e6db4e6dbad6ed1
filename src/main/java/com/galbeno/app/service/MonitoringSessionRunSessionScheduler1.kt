package com.galbeno.app.service

import com.galbeno.app.core.AnalysisPath
import com.galbeno.app.ml.InferenceMetrics
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to InferenceMetrics.skipped.
private class MonitoringSessionRunSessionScheduler1(receiver: InferenceMetrics) :
    FunctionReferenceImpl(
        2,
        receiver,
        InferenceMetrics::class.java,
        "skipped",
        "skipped(Lcom/galbeno/app/core/AnalysisPath;I)V",
        0,
    ),
    Function2<AnalysisPath, Int, Unit> {
    /**
     * The receiver here is the metrics object, not a session; path and count go straight to
     * skipped.
     */
    override fun invoke(path: AnalysisPath, count: Int) {
        (receiver as InferenceMetrics).skipped(path, count)
    }
}
