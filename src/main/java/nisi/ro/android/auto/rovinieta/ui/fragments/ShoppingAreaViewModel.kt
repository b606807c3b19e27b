/*
 * Gives the shopping fragment a LiveData list of products read from ShoppingStoreManager.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import nisi.ro.android.auto.rovinieta.classes.ShopItem
import nisi.ro.android.auto.rovinieta.classes.ShoppingStoreManager
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseManager

class ShoppingAreaViewModel : ViewModel() {
    val items = MutableLiveData<List<ShopItem>>()


    /**
     * Each new view model points the shared store manager at the current FirebaseManager config,
     * so getProductList has a source to read.
     */
    init {
        ShoppingStoreManager.apply {
            val fb = FirebaseManager.getInstance()
            initManager(fb.config)
        }
    }

    fun getShoppingItemListing() {
        val shopItems = ShoppingStoreManager.getProductList()
        // postValue hands the list to the main thread later, so this works from any thread, and
        // observers receive it asynchronously.
        items.postValue(shopItems)
    }

}
