/*
 * Dismisses the wrapped rename dialog each time it is invoked.
 */
package io.torsara.app

import android.app.Dialog

/** Closes the rename dialog. */
internal class RenameDialogCancelAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
