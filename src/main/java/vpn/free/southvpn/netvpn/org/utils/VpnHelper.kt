/*
 * report keeps only the code in state. Its collectors see each change but not a repeat of the
 * current value, since StateFlow skips equal values.
 */
package vpn.free.southvpn.netvpn.org.utils

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

// The tunnel's last reported state: 31 connected, 41 disconnected.
object VpnHelper {
    val state = MutableStateFlow(41)

    fun report(context: Context, code: Int, message: String) {
        state.value = code
    }

    fun isConnected() = state.value == 31
}
