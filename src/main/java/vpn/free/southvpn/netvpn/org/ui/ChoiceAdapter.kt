/*
 * A one-layout list in which checked holds positions and each bind draws the check mark and border
 * from it; callers decide what a tap does.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import vpn.free.southvpn.netvpn.org.R
import vpn.free.southvpn.netvpn.org.databinding.ItemLanguageBinding

// A list of rows with an icon, a label and a check; the checked positions show selected.
class ChoiceAdapter<E>(private val label: (E) -> String?, private val icon: (E) -> Drawable? = { null }) :
    CommonRvAdapter<E, ItemLanguageBinding>() {
    // Holds positions, not items: after replacing items a caller must clear it, as PayActivity
    // does.
    val checked = HashSet<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CommonRvHolder<ItemLanguageBinding>(ItemLanguageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun bindItem(holder: CommonRvHolder<ItemLanguageBinding>, position: Int, binding: ItemLanguageBinding, item: E) {
        binding.ivFlag.background = icon(item)
        binding.tvLanguage.text = label(item)
        binding.ivSelect.visibility = if (position in checked) View.VISIBLE else View.GONE
        binding.llRoot.setBackgroundResource(if (position in checked) R.drawable.rectangle_border_selected else R.drawable.rectangle_border)
        // clickListener is read at tap time, so a listener set after binding still applies;
        // position is the one captured at bind.
        holder.itemView.setOnClickListener { clickListener?.onItemClick(position) }
    }
}
