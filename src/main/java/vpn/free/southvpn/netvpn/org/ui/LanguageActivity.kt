/*
 * Lists the languages from LanguageManager.languages and marks the one stored under "key.language"
 * as selected. When a row is tapped, the code is stored in Preferences, applied and persisted
 * through LanguageManager, and the title is re-read in the new language. The adapter flips the
 * selected flags and redraws the rows before this activity's listener runs.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import listener.OnItemClickListener
import model.LanguageItem
import vpn.free.southvpn.netvpn.org.databinding.ActivityLanguageBinding
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.Preferences

//选择语言
class LanguageActivity : SuperActivity() {

    private lateinit var binding: ActivityLanguageBinding
    private var adapter: LanguageAdapter? = null
    /**
     * Holds references to the same LanguageItem objects as LanguageManager.languages, so selection
     * changes made by the adapter show up in that list too.
     */
    private val dataList = ArrayList<LanguageItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLanguageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvBack.setOnClickListener { onBackClick(it) }
        binding.tvTitle.text = LanguageManager.getText("a1")

        binding.rvLang.layoutManager = LinearLayoutManager(this)
        adapter = LanguageAdapter(this)
        binding.rvLang.adapter = adapter
        adapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {

                // The position indexes dataList, which is the same list object the adapter holds
                // as items.
                val languageItem = dataList[position]

                //前置存储
                Preferences.put("key.language", languageItem.code)

                // 应用选择的语言并保存
                LanguageManager.applyLanguage(languageItem.code)
                LanguageManager.persistLanguage(languageItem.code)

                // The title is re-read after applyLanguage so it shows key "a1" in the chosen
                // language.
                binding.tvTitle.text = LanguageManager.getText("a1")

            }
        })

        for (i in LanguageManager.languages.indices) {

            //获取用户历史保存的语言
            val selectLanguage = Preferences.get("key.language")
            if (LanguageManager.languages[i].code == selectLanguage) {
                LanguageManager.languages[i].selected = true
            }

            dataList.add(LanguageManager.languages[i])
        }

        // Assigned once after the loop; the setter redraws every row.
        adapter!!.items = dataList
    }

    fun onBackClick(view: View) {
        finish()
    }
}
