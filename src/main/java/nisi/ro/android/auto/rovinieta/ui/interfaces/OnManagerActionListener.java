/*
 * Callbacks to request a vignette check or an ITP check for a vehicle.
 */
package nisi.ro.android.auto.rovinieta.ui.interfaces;

public interface OnManagerActionListener {
	public void onCheckVignetteRequest(String serieSasiu, String nrAuto);
	public void onCheckITPRequest(String nrAuto);
}
