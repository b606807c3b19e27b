/*
 * Shows the store products in a vertical RecyclerView and lets the user open or share each one.
 * onCreateView builds the adapter over the mutable shopEntries list, and onActivityCreated gets
 * the ShoppingAreaViewModel and observes its items. On each resume the view model reloads, and
 * every list it posts replaces the contents of shopEntries before the adapter is told to redraw. A
 * click opens the item's link in a view intent and a share sends HTML text; each action logs a
 * Firebase Analytics event with the item id.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics

import nisi.ro.android.auto.rovinieta.R
import nisi.ro.android.auto.rovinieta.classes.ShopItem

class ShoppingAreaFragment : AppFragment() {

    private lateinit var viewModel: ShoppingAreaViewModel
    /**
     * The adapter keeps this same list object, so updates must change its contents rather than
     * assign a new list.
     */
    private lateinit var shopEntries: MutableList<ShopItem>
    private lateinit var shopAdapter: ShoppingListingAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_shopping_area, container, false)
        initItemsList(rootView)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // viewModel is set in onActivityCreated, which runs before onResume, so it is ready here;
        // the products are reloaded on every resume.
        viewModel.getShoppingItemListing()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(ShoppingAreaViewModel::class.java)
        // Populate the list
        viewModel.items.observe(viewLifecycleOwner, { list ->
            updateList(list)
        })
    }

    fun updateList(items: List<ShopItem>) {
        // The list is cleared and refilled before the adapter is notified, so the adapter never
        // redraws a half-updated list.
        shopEntries.clear()
        shopEntries.addAll(items)
        shopAdapter.notifyDataSetChanged()
    }

    fun initItemsList(rootView: View) {
        // RecyclerView
        val entriesList = rootView.findViewById<RecyclerView>(R.id.shopping_items)
        entriesList.isNestedScrollingEnabled = false
        entriesList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        entriesList.itemAnimator = DefaultItemAnimator()
        shopEntries = mutableListOf()
        val itemListener = object : ShoppingListingAdapter.OnClickListener {
            override fun onClick(item: ShopItem?) {
                Log.d("nF-fuel-Debug", "clicked")
                // A null item does nothing. An item without a link opens nothing but still logs
                // the click event.
                item?.let { shopItem ->
                    shopItem.link?.let { url ->
                        openUrl(url)
                    }
                    val bundle = Bundle()
                    bundle.putString("view_item", shopItem.id)
                    FirebaseAnalytics.getInstance(activity!!)
                        .logEvent("shopping_item_selected", bundle)
                }
            }

            override fun onShare(item: ShopItem?) {
                item?.let { shopItem ->
                    shareUrl(shopItem)
                    val bundle = Bundle()
                    bundle.putString("view_item", shopItem.id)
                    FirebaseAnalytics.getInstance(activity!!)
                        .logEvent("shopping_item_shared", bundle)
                }
            }
        }
        shopAdapter = ShoppingListingAdapter(activity!!, shopEntries, itemListener)
        entriesList.adapter = shopAdapter
    }

    fun openUrl(url: String) {
        // open url
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val b = Bundle()
        b.putBoolean("new_window", true)
        intent.putExtras(b)
        startActivity(intent)
    }

    fun shareUrl(item: ShopItem) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.name)
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            Html.fromHtml("<b><a href=\"${item.link}\">${item.name}</a></b><br/><p>${item.description} <br/>${item.link}</p>")
        )
        shareIntent.type = "text/html"
        // The chooser lets the user pick the target app each time, with the title taken from the
        // share_width string.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_width)))
    }

    companion object {
        // Shopping Fragment
        private
        var instance: ShoppingAreaFragment? = null

        /**
         * Creates the fragment on the first call and keeps it in the companion, so later calls
         * return that same object.
         */
        fun getInstance(): ShoppingAreaFragment {
            if (instance == null) {
                instance = ShoppingAreaFragment()
            }
            return instance!!
        }
    }
}
