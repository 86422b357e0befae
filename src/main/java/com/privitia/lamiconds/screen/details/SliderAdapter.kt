/*
 * Pages through picture links that its owner puts straight into items, making one ImageView per
 * page and having Picasso load the link at each bound position, with a placeholder until it
 * arrives. The item count follows the list, so changes to items show only after a notify call.
 */
package com.privitia.lamiconds.screen.details

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import mcpe.tnt.addons.R

/** The slider's pictures, one full width each; items are their links. */
class SliderAdapter : RecyclerView.Adapter<SliderAdapter.ViewHolder>() {

    val items = ArrayList<String>()

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_slider, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Picasso.get().load(items[position]).placeholder(R.drawable.mod_picture_placeholder).into(holder.imageView)
    }

    override fun getItemCount(): Int = items.size
}
