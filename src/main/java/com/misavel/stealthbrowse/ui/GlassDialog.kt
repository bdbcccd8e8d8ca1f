/*
 * Thin wrapper over AlertDialog.Builder. Each setter returns the same Builder for chaining, and
 * each button closes the dialog before running its action, so actions need not dismiss it. A null
 * negative action only closes the dialog.
 */
package com.misavel.stealthbrowse.ui

import android.app.Activity
import android.app.AlertDialog

/** The app's dialog: a framework AlertDialog whose buttons run their action and close it. */
object GlassDialog {

    class Builder(activity: Activity) {
        private val builder = AlertDialog.Builder(activity)

        fun setTitle(title: CharSequence) = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence) = apply { builder.setMessage(message) }

        fun setPositiveButton(text: CharSequence, onClick: () -> Unit) =
            apply { builder.setPositiveButton(text) { dialog, _ -> dialog.dismiss(); onClick() } }

        fun setNegativeButton(text: CharSequence, onClick: (() -> Unit)?) =
            apply { builder.setNegativeButton(text) { dialog, _ -> dialog.dismiss(); onClick?.invoke() } }

        /**
         * Creates and displays the dialog in one call.
         */
        fun show(): AlertDialog = builder.show()
    }
}
