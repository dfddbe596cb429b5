/*
 * Dismisses the wrapped update dialog each time it is invoked.
 */
package io.torsara.app

import android.app.Dialog

/** Closes the update dialog. */
internal class UpdateDialogCloseAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
