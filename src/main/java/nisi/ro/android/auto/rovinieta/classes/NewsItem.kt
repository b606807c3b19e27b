/*
 * Declares NewsItem as an empty class with no properties or methods.
 */
package nisi.ro.android.auto.rovinieta.classes

class NewsItem
