/*
 * Three callbacks; only checkActionRequest takes an argument, a plate number.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.interfaces;

public interface OnItpCheckAction {

	void checkAction();
	void checkActionRequest(String plateNumber);
	void refreshAction();
}
