package com.galbeno.app.core

object ScoreSensitivity {
    const val DEFAULT: Double = 100.0

    /** At 100 the baseline threshold is kept; higher sensitivity lowers it
     * proportionally, and zero returns a threshold just above 1.0. */
    fun threshold(baseline: Double, sensitivity: Double): Double {
        require(baseline.isFinite() && baseline > 0.0 && sensitivity.isFinite() && sensitivity >= 0.0)
        // Division by zero would reach the same capped value through coerceIn.
        if (sensitivity == 0.0) return 1.0000001
        // Baseline 0.5 at sensitivity 200 gives 0.25. At 25 it gives 2.0, which is capped to
        // 1.0000001.
        return (baseline * (100.0 / sensitivity)).coerceIn(Double.MIN_VALUE, 1.0000001)
    }
}
