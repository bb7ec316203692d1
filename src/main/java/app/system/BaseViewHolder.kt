/*
 * A RecyclerView view holder that keeps the row's view binding; the binding's root is the row view.
 */
package app.system

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

open class BaseViewHolder<VB : ViewBinding>(val binding: VB) : RecyclerView.ViewHolder(binding.root)
