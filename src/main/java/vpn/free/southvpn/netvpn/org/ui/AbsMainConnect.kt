/*
 * Gives main screens a ViewModel holding connection state, a coroutine that mirrors VpnHelper's
 * state into it, and access to MMKV and the saved line.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.app.ProgressDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import vpn.free.southvpn.netvpn.org.model.LineBean
import vpn.free.southvpn.netvpn.org.utils.VpnHelper

// The home screen's connection state: the routing mode and whether the tunnel runs.
class MainViewModel : ViewModel() {
    val routingMode = MutableLiveData<String>()
    val running = MutableLiveData<Boolean>()

    fun load() {
        // Reads the connection once; statusFlow keeps it current after that.
        running.value = VpnHelper.isConnected()
    }
}

abstract class AbsMainConnect : SuperActivity() {
    /**
     * Made on first use, and kept by ViewModelProvider for this activity across configuration
     * changes.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(MainViewModel::class.java) }

    fun mmkv(): MMKV = MMKV.defaultMMKV()

    fun viewModel() = viewModel

    // Feeds running from what VpnHelper.report is told, once start() is called.
    fun statusFlow(): Job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
        // Only state 31 counts as running; any other value sets false.
        VpnHelper.state.collect { viewModel.running.value = it == 31 }
    }

    /**
     * Null until LineActivity has saved a line.
     */
    fun selectedLine(): LineBean? = mmkv().decodeParcelable("pref_select_line", LineBean::class.java)

    fun loadingDialog(): ProgressDialog? = progressDialog()
}
