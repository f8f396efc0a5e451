/*
 * Builds and shows a platform AlertDialog from an optional title, message and two optional
 * buttons. show() adds only the parts that are non-null. Each button's click goes through a
 * private handler that runs that button's action if it has one.
 */
package br.com.dalterio.facesdk

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertDialogHelper(
    val title: String? = null,
    val message: String? = null,
    val positiveButton: DialogButton? = null,
    val negativeButton: DialogButton? = null
) {
    private fun onPositiveClick(@Suppress("UNUSED_PARAMETER") di: DialogInterface, @Suppress("UNUSED_PARAMETER") i: Int) {
        this.positiveButton?.action?.invoke()
    }

    private fun onNegativeClick(@Suppress("UNUSED_PARAMETER") di: DialogInterface, @Suppress("UNUSED_PARAMETER") i: Int) {
        this.negativeButton?.action?.invoke()
    }

    fun show(context: Context) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        title?.let { builder.setTitle(it) }
        message?.let { builder.setMessage(it) }
        // The dialog and the click index are ignored, so a button whose action is null still
        // appears and only closes the dialog when clicked.
        positiveButton?.let { builder.setPositiveButton(it.label) { di, i -> onPositiveClick(di, i) } }
        negativeButton?.let { builder.setNegativeButton(it.label) { di, i -> onNegativeClick(di, i) } }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
