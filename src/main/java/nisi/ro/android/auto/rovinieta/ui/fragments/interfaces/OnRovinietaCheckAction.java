package nisi.ro.android.auto.rovinieta.ui.fragments.interfaces;

/**
 * Callbacks from the rovinieta check screen. Here the request also carries the chassis series.
 */
public interface OnRovinietaCheckAction {

	void checkAction();

	void checkActionRequest(String plateNumber, String chassisSeries);

	void refreshAction();
}
