/*
 * Holds a row's view binding and hands its root view to the holder.
 */
package vpn.free.southvpn.netvpn.org.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

open class CommonRvHolder<V: ViewBinding>(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)
