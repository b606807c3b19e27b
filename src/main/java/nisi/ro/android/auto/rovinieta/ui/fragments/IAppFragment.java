/*
 * Requires each implementing fragment to supply a screen title through getTitle.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

public  interface IAppFragment {
  public abstract String getTitle();
}
