/*
 * Application start: it sets the context Preferences holds, then starts MMKV, then loads the
 * language texts, in that order.
 */
package vpn.free.southvpn.netvpn.org

import android.app.Application
import com.tencent.mmkv.MMKV
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.Preferences

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Preferences.context = this
        MMKV.initialize(this)
        LanguageManager.init()
    }
}
