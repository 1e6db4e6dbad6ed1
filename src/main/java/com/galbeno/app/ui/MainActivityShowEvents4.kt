package com.galbeno.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MainActivity.showEvents.
internal class MainActivityShowEvents4(bound: Any?) :
    FunctionReferenceImpl(1, bound, MainActivity::class.java, "showEvents", "showEvents(I)V", 0),
    (Int) -> Unit {
    /**
     * Passes the page number through unchanged; the receiver must be a MainActivity.
     */
    override fun invoke(page: Int) {
        (receiver as MainActivity).showEvents(page)
    }
}
