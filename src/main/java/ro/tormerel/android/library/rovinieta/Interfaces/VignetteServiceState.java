package ro.tormerel.android.library.rovinieta.Interfaces;

import android.graphics.Bitmap;

import ro.tormerel.android.library.rovinieta.Rovinieta;

/**
 * Implemented by the activity so the vignette service can report an outage, progress, messages, a
 * finished vignette or a captcha image.
 */
public interface VignetteServiceState {

	/**
	 * Callback to notify activity that service is down
	 */
	public void serviceDown();
	
	/**
	 * Callback to show download progress on activity
	 * @param message
	 */
	public void showProgress(String message);

	/**
	 * Callback to show a message on activity
	 * @param message
	 */
	public void showMessage(String message);

	/**
	 * Callback to show Vignette on activity
	 * @param vignette
	 */
	public void showVignette(Rovinieta vignette);

	/**
	 * Callback to show captcha
	 * @param captcha
	 */
	public void showCapcha(Bitmap captcha);
}
