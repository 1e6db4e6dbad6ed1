package com.galbeno.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MainActivity.showLocationHistory.
internal class MainActivityShowLocationHistory4(bound: Any?) :
    FunctionReferenceImpl(1, bound, MainActivity::class.java, "showLocationHistory", "showLocationHistory(I)V", 0),
    (Int) -> Unit {
    /**
     * Forwards page unchanged to showLocationHistory; a receiver that is not a MainActivity throws
     * ClassCastException.
     */
    override fun invoke(page: Int) {
        (receiver as MainActivity).showLocationHistory(page)
    }
}
