/*
 * Builds the list of shop products from a JSON array kept in a FirebaseConfig under the SHOP_ITEMS
 * key. The manager is a single shared object: initManager stores the config, and getProductList
 * reads it again on each call. Until initManager runs, or when the key holds no array,
 * getProductList returns an empty list.
 */
package nisi.ro.android.auto.rovinieta.classes

import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseConfig

import org.json.JSONObject

/**
 * The Shopping store manager.
 * Fetches details about available products.
 */
object ShoppingStoreManager {
    private var firebaseConfig: FirebaseConfig? = null

    fun initManager(firebaseConfig: FirebaseConfig) {
        this.firebaseConfig = firebaseConfig
    }

    fun getProductList(): List<ShopItem> {
        val productList = mutableListOf<ShopItem>()
        firebaseConfig?.let {
            val data = it.getKeyArrayValue(FirebaseConfig.ConfigKeys.SHOP_ITEMS)
            data?.let { productArray ->
                val productCount = productArray.length()
                for (i in 0 until productCount) {
                    // Each element must be a JSONObject with all five string keys; a missing key
                    // makes getString throw JSONException, which stops the whole list from being
                    // built.
                    val productDetails = productArray[i] as JSONObject
                    val id = productDetails.getString("id")
                    val name = productDetails.getString("name")
                    val description = productDetails.getString("description")
                    val imageUrl = productDetails.getString("image_url")
                    val redirectUrl = productDetails.getString("redirect_url")
                    val productItem = ShopItem(id, name, description, imageUrl, redirectUrl)
                    productList.add(productItem)
                }
            }
        }

        return productList
    }
}
