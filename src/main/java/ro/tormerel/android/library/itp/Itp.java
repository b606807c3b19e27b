/*
 * Holds one ITP lookup: the typed plate, CIV series and captcha text going out, and the flags and
 * expiry time set from the parsed reply coming back. The flags start as captcha not correct and
 * CIV incorrect. The expiry, expiraLa, is epoch milliseconds and starts at 0, which the service
 * reads as no record.
 */
package ro.tormerel.android.library.itp;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Itp {
	private String 	numarAuto;
	private String 	serieCiv;
	private String  capchaText;
	
	
	private   boolean 	correctCapcha 		= false;
	private   boolean 	itpInvalid 			= true;
	protected boolean   incorectCiv			= true;
	private   boolean 	serviceUnavailable	= false;
	
	
	private String formUrl;
	private String subCapcha;
	private long expiraLa; 
	
	private long vehicleId;

	public Itp(String formUrl) {
		super();
		this.formUrl       = formUrl;
		this.expiraLa      = 0;
	}

	public String getFormUrl() {
		return formUrl;
	}

	public String getCapchaUrl() {
		// The captcha path is appended to formUrl as is, so a formUrl ending in a slash gives
		// formUrl followed by images/captcha/<id>.png.
		return formUrl +"images/captcha/"+ subCapcha+".png";
	}


	public String getSerieCiv() {
		return serieCiv;
	}

	public String getNumarAuto() {
		return numarAuto;
	}

	public void setNumarAuto(String numarAuto) {
		this.numarAuto = numarAuto;
	}

	public void setSerieCiv(String serieCiv) {
		this.serieCiv = serieCiv;
	}
	
	public long getExpiraLa() {
		return expiraLa;
	}

	public void setExpiraLa(long expiraLa) {
		this.expiraLa = expiraLa;
	}

	public String getStringExpirationDate(){
		// Treats expiraLa as milliseconds in the device's default time zone; for the initial 0 it
		// gives the epoch date, 01-01-1970 in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);  	
	    return sdf.format(expiraLa);
	}

	public boolean isItpInvalid() {
		return itpInvalid;
	}

	public void setItpInvalid(boolean itpInvalid) {
		this.itpInvalid = itpInvalid;
	}

	public boolean isCorrectCapcha() {
		return correctCapcha;
	}

	public void setCorrectCapcha(boolean correctCapcha) {
		this.correctCapcha = correctCapcha;
	}

	public boolean isServiceUnavailable() {
		return serviceUnavailable;
	}

	public void setServiceUnavailable(boolean serviceUnavailable) {
		this.serviceUnavailable = serviceUnavailable;
	}

	public boolean isIncorectCiv() {
		return incorectCiv;
	}

	public void setIncorectCiv(boolean incorectCiv) {
		this.incorectCiv = incorectCiv;
	}

	public String getCapchaText() {
		return capchaText;
	}

	public void setCapchaText(String capchaText) {
		this.capchaText = capchaText;
	}

	public long getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(long vehicleId) {
		this.vehicleId = vehicleId;
	}
	
	
}
