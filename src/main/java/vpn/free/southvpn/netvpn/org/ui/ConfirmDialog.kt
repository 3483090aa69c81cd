/*
 * Wraps AlertDialog.Builder so callers chain a message and two buttons, action first and text
 * second, then build.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

// A message with a left (cancel) and a right (confirm) button.
class ConfirmDialog {
    class Builder(context: Context) {
        private val builder = AlertDialog.Builder(context)

        /**
         * The action runs on tap, after which AlertDialog closes itself.
         */
        fun setLeftButton(action: () -> Unit, text: String) = apply { builder.setNegativeButton(text) { _, _ -> action() } }

        fun setRightButton(action: () -> Unit, text: String) = apply { builder.setPositiveButton(text) { _, _ -> action() } }

        fun setMessage(text: String) = apply { builder.setMessage(text) }

        /**
         * Each call creates a new dialog.
         */
        fun build(): Dialog = builder.create()
    }
}
