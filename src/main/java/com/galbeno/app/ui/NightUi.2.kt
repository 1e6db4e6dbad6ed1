package com.galbeno.app.ui

import android.app.AlertDialog
import android.view.View

/**
 * Styling runs after show(), because the dialog's buttons and window exist only once shown.
 */
fun AlertDialog.Builder.showStyled(): AlertDialog = create().also {
    it.show()
    it.styleActions()
}

fun AlertDialog.styleActions() {
    listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).forEach { id ->
        getButton(id)?.takeIf { it.visibility == View.VISIBLE }?.let { NightUi.styleButton(it) }
    }
    window?.setBackgroundDrawable(NightUi.rounded(context, NightUi.surface, 24))
}
