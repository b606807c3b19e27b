/*
 * Callbacks the ITP lookup uses to report progress, a captcha image, a message, a found record or
 * a down service.
 */
package ro.tormerel.android.library.itp.Interfaces;

import android.graphics.Bitmap;

import ro.tormerel.android.library.itp.Itp;

public interface ItpServiceState {

	public void showCapcha(Bitmap bmp);

	public void showMessage(String msg);

	public void showProgress(String msg);
	
	public void showVignette(Itp itp); 
	
	public void serviceDown(); 
}
