/*
 * Fills each language row with a flag image read from the app's assets, the item's label, and a
 * check icon and border that show whether the item is selected. A tap clears selected on every
 * item, marks the tapped one, redraws every row and then passes the position to the listener set
 * through setOnItemClickListener.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Locale
import model.LanguageItem
import vpn.free.southvpn.netvpn.org.R
import vpn.free.southvpn.netvpn.org.databinding.ItemLanguageBinding

//选择语言的适配器
class LanguageAdapter(private val context: LanguageActivity) : CommonRvAdapter<LanguageItem, ItemLanguageBinding>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonRvHolder<ItemLanguageBinding> {
        val binding = ItemLanguageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CommonRvHolder(binding)
    }

    override fun bindItem(
        holder: CommonRvHolder<ItemLanguageBinding>,
        position: Int,
        binding: ItemLanguageBinding,
        item: LanguageItem
    ) {

        // The code is lowercased with Locale.ROOT so the asset name does not depend on the device
        // locale; "EN" loads "flag/en.png".
        binding.ivFlag.background = loadFlag(item.code.lowercase(Locale.ROOT))
        binding.tvLanguage.text = item.label

        // The click listener is set again on every bind and captures the position this row was
        // bound at.
        holder.itemView.setOnClickListener {
            onItemClick(position, it)
        }

        if (item.selected) {
            binding.ivSelect.visibility = View.VISIBLE //选中
            binding.llRoot.setBackgroundResource(R.drawable.rectangle_border_selected) //选中边框
        } else {
            binding.ivSelect.visibility = View.GONE //未选中
            binding.llRoot.setBackgroundResource(R.drawable.rectangle_border) //原始边框
        }
    }

    /**
     * setOnItemClickListener must be called before any tap, because the listener is dereferenced
     * with !!.
     */
    private fun onItemClick(position: Int, view: View) {
        for (item in items) {
            item.selected = false
        }

        items[position].selected = true
        // Every row is redrawn, because the row that was selected before may be anywhere in the
        // list.
        notifyDataSetChanged()
        clickListener!!.onItemClick(position)
    }

    //加载对应的国旗图片
    fun loadFlag(language: String): Drawable? {
        val inputStream = context.assets.open("flag/$language.png")
        // use() closes the asset stream once decoding finishes, whether or not decoding throws.
        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
        return BitmapDrawable(context.resources, bitmap)
    }
}
