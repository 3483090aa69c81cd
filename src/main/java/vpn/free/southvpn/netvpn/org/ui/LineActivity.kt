/*
 * Fetches the line list once on creation and fills a ChoiceAdapter with each line's name and flag.
 * A tap saves that line to MMKV for AbsMainConnect.selectedLine and closes the screen. Errors only
 * show a toast and leave the list empty.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import api.ApiRequest
import api.ResultCallback
import com.tencent.mmkv.MMKV
import listener.OnItemClickListener
import vpn.free.southvpn.netvpn.org.databinding.ActivityLanguageBinding
import vpn.free.southvpn.netvpn.org.model.LineBean
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.SessionManager

// The "line_list" lines; a tap keeps that line as "pref_select_line" and closes.
class LineActivity : SuperActivity(), ResultCallback {

    private lateinit var binding: ActivityLanguageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLanguageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvBack.setOnClickListener { finish() }
        binding.tvTitle.text = LanguageManager.getText("a13")
        binding.rvLang.layoutManager = LinearLayoutManager(this)
        // Sends no params; ApiRequest adds the session token.
        ApiRequest("line_list", this, this).execute(this)
    }

    override fun onResult(key: String, result: String) {
        // Throws when the answer has no data array.
        val lines = RetrofitClient.data(result, Array<LineBean>::class.java)!!
        // The flag is loaded on each bind from "flag/<countryCode>.png", e.g. "flag/US.png"; a
        // null code gives "flag/null.png".
        val adapter = ChoiceAdapter<LineBean>({ it.name }, { BitmapDrawable(resources, SessionManager.loadFlag(this, "flag/" + it.countryCode + ".png")) })
        adapter.items = lines.toList()
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                // lines is captured here, so the position indexes the same array the adapter
                // shows.
                MMKV.defaultMMKV().encode("pref_select_line", lines[position])
                finish()
            }
        })
        binding.rvLang.adapter = adapter
    }

    override fun onError(key: String, error: String, errorCode: Int) = showToast(this, error)
}
