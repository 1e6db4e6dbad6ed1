/*
 * Turns analysis settings into text for the selected app language. It builds a kind label and a
 * three-decimal number, combines them into one line per path, and joins every path of a model's
 * plan with newlines.
 */
package com.galbeno.app.ui

import android.content.Context
import com.galbeno.app.core.AnalysisPath
import com.galbeno.app.core.AnalysisPlan
import java.util.Locale

object AnalysisPresentation {
    /**
     * Any kind other than "short" or "long" gets the legacy label.
     */
    fun kind(context: Context, kind: String): String = AppLanguage.text(
        context,
        when (kind) {
            "short" -> "analysis_short"
            "long" -> "analysis_long"
            else -> "analysis_legacy"
        },
    )

    /**
     * Digits and the decimal separator follow the locale of the selected app language, not the
     * device default.
     */
    fun number(context: Context, value: Double): String = String.format(
        Locale.forLanguageTag(AppLanguage.selected(context)),
        "%.3f",
        value,
    )

    fun path(context: Context, path: AnalysisPath): String = AppLanguage.text(
        context,
        "analysis_path_spec",
        kind(context, path.kind),
        number(context, path.windowSeconds),
        number(context, path.hopMs / 1000),
    )

    fun model(context: Context, id: String): String {
        val plan = AnalysisPlan.forModel(id)
        return plan.joinToString("\n", transform = { path(context, it) })
    }
}
