/*
 * Binds a list of ShopItem entries to RecyclerView rows, each showing a name, a description and an
 * image loaded through Glide. Every row holder stores the item it was last bound to. Its row
 * click, open button and share button pass that item to the supplied OnClickListener, so a click
 * reports the item currently shown even after the holder is recycled.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import nisi.ro.android.auto.rovinieta.R
import nisi.ro.android.auto.rovinieta.classes.ShopItem

class ShoppingListingAdapter internal constructor(private val context: Context, private val values: List<ShopItem>, internal val listener: OnClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_shop_entry, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates ViewHolder, so the cast below holds for every holder
        // this adapter receives.
        val item = values[position]
        (holder as ViewHolder).setRow(item)
    }

    override fun getItemCount(): Int {
        return values.size
    }

    interface OnClickListener {
        fun onClick(item: ShopItem?)
        fun onShare(item: ShopItem?)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * setRow reassigns this on each bind, and the click lambdas read it when clicked, not when
         * they were attached.
         */
        lateinit var item: ShopItem
        private val name: TextView
        private val description: TextView
        private val image: ImageView

        init {
            itemView.setOnClickListener { listener.onClick(item) }
            name = itemView.findViewById(R.id.entry_name)
            description = itemView.findViewById(R.id.entry_description)
            image = itemView.findViewById(R.id.entry_image)

            itemView.findViewById<Button>(R.id.btn_open).setOnClickListener { listener.onClick(item) }
            itemView.findViewById<Button>(R.id.btn_share).setOnClickListener { listener.onShare(item) }
        }

        fun setRow(item: ShopItem) {
            this.item = item
            this.name.text = item.name
            this.description.text = item.description
            Log.d("nF-fuel-Debug", "Image: " + item.image)
            // Glide loads the image asynchronously with the adapter's context and shows the grey
            // placeholder until it arrives. When a row is recycled, this into() call replaces the
            // earlier request for the same ImageView.
            Glide.with(context).load(item.image).apply(RequestOptions().placeholder(R.drawable.ic_icon_simple_grey)).into(image)
        }
    }
}
