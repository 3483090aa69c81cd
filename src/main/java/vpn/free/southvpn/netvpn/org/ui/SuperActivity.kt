/*
 * The base of the app's screens, with a toast helper and one lazily made progress dialog per
 * screen.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity

// The base of the app's screens: a toast and one progress dialog per screen.
open class SuperActivity : ComponentActivity() {
    /**
     * Made on the first call, then reused for every later call on this screen.
     */
    private val progressDialog by lazy { ProgressDialog(this) }

    fun showToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    /**
     * Never null in the shown code.
     */
    fun progressDialog(): ProgressDialog? = progressDialog
}
