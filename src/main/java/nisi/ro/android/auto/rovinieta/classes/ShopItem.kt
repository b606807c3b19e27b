package nisi.ro.android.auto.rovinieta.classes

/**
 * Base class for things related to the Shopping store.
 *
 * @property id A unique identifier.
 * @property name The product name.
 * @property description The product short description.
 * @property image A link to a product relevant image.
 * @property link A link to the actual store shopping cart.
 */
class ShopItem(var id: String, var name: String, var description: String, var image: String, url: String? = null) {
    /**
     * The link is the optional url argument and stays null when none is passed.
     */
    var link: String? = url
}
