/*
 * Holds a dialog button's label and the optional action AlertDialogHelper runs on click.
 */
package br.com.dalterio.facesdk

class DialogButton(
    val label: String,
    val action: (() -> Unit)?
)
