package com.galbeno.app.ui

import android.widget.EditText
import android.widget.TextView

// Captures the arguments of a MainActivity lambda and runs its body when invoked.
class MainActivityExternalSyntheticLambda9(
    @JvmField val input: EditText,
    @JvmField val value: Double,
    @JvmField val activity: MainActivity,
    @JvmField val first: String,
    @JvmField val callback: Function1<*, *>,
    @JvmField val view: TextView,
    @JvmField val second: String,
) : () -> Any? {
    /**
     * Runs the stored MainActivity body with the seven captured values, in constructor order.
     */
    override fun invoke(): Any? =
        MainActivity.`$r8$lambda$3CzJlUTtGEZHm7uoqZBjQkFKmMI`(input, value, activity, first, callback, view, second)
}
