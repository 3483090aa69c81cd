package vpn.free.southvpn.netvpn.org.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import listener.OnItemClickListener

abstract class CommonRvAdapter<E, V: ViewBinding> : RecyclerView.Adapter<CommonRvHolder<V>>() {

    // Setting the list redraws every row, as the new list may be longer or shorter
    open var items: List<E> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var clickListener: OnItemClickListener? = null
        private set

    override fun onBindViewHolder(holder: CommonRvHolder<V>, position: Int) {
        // Uses the holder's adapterPosition rather than the position argument, and passes it to
        // bindItem as position.
        val itemIndex = holder.adapterPosition
        val item = items[itemIndex]
        // Unchecked cast; holds only if onCreateViewHolder builds the holder with a V binding.
        bindItem(holder, itemIndex, holder.binding as V, item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        clickListener = itemClickListener
    }

    abstract fun bindItem(holder: CommonRvHolder<V>, position: Int, binding: V, item: E)
}
