/*
 * Declares an empty class with no fields or methods.
 */
package nisi.ro.android.auto.rovinieta;

public class DataBindingInfo {
}
