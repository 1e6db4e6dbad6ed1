package com.galbeno.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MainActivity.openMap.
internal class MainActivityAddLocationCard8(bound: Any?) :
    FunctionReferenceImpl(0, bound, MainActivity::class.java, "openMap", "openMap()V", 0),
    () -> Unit {
    /**
     * A receiver that is not a MainActivity throws ClassCastException.
     */
    override fun invoke() {
        (receiver as MainActivity).openMap()
    }
}
