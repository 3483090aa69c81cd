/*
 * Lists every installed app, sorted by package name, and saves the checked package names under
 * "pref_allowed_apps" on each tap. ChoiceAdapter tracks the checks as positions in that sorted
 * list.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.tencent.mmkv.MMKV
import listener.OnItemClickListener
import vpn.free.southvpn.netvpn.org.databinding.ActivityLanguageBinding

// The installed apps with a check each; the checked package names are kept for the per-app mode.
class AppActivity : SuperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLanguageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvBack.setOnClickListener { finish() }
        binding.tvTitle.text = "分应用代理"

        val mmkv = MMKV.defaultMMKV()
        // Sorting fixes each app's position, and checked stores that position in place of the app.
        val apps = packageManager.getInstalledApplications(0).sortedBy { it.packageName }
        val chosen = mmkv.decodeStringSet("pref_allowed_apps") ?: emptySet()
        val adapter = ChoiceAdapter<ApplicationInfo>({ it.loadLabel(packageManager).toString() }, { it.loadIcon(packageManager) })
        // Restores the saved choices; a saved name no longer installed stays unmarked and drops
        // out at the next save.
        apps.forEachIndexed { i, app -> if (app.packageName in chosen) adapter.checked.add(i) }
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                // remove returns false when the position was not checked, so this one line
                // toggles.
                if (!adapter.checked.remove(position)) adapter.checked.add(position)
                // Rewrites the whole set on each tap; ConfigBuilder reads it for mode 3.
                mmkv.encode("pref_allowed_apps", adapter.checked.map { apps[it].packageName }.toSet())
                adapter.notifyItemChanged(position)
            }
        })
        adapter.items = apps
        binding.rvLang.layoutManager = LinearLayoutManager(this)
        binding.rvLang.adapter = adapter
    }
}
