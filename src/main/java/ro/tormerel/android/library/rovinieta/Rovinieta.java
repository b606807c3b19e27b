/*
 * Holds one vignette lookup: the typed plate, chassis series and captcha text, the captcha id cut
 * from the form page, and the flags and expiry set from the reply. RovinietaService, in the same
 * package, writes the protected fields directly rather than through setters. expiraLa is epoch
 * milliseconds and stays 0 until a date is parsed.
 */
package ro.tormerel.android.library.rovinieta;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Rovinieta {
	protected String 	numarAuto;
	protected String 	serieSasiu;
	protected String    capchaText;
	
	protected boolean correctCapcha =  false;
	protected boolean rovinietaInvalida = true;
	protected boolean serviciuIndisponibil = false;
	
	
	private String formUrl;
	protected String subCapcha;
	protected long expiraLa; 
	
	public Rovinieta(String formUrl) {
		super();
		this.formUrl      = formUrl;
		this.expiraLa     = 0;
	}
	
	public String getFormUrl() {
		return formUrl;
	}
	
	public String getCapchaUrl() {	
		return formUrl +"images/captcha/"+ subCapcha+".png";
	}
	
	public boolean isCapchaCorect(){
		return correctCapcha;
	}
	
	public boolean isRovinietaInvalida(){
		return rovinietaInvalida;
	}
	
	public long getExpiraDate(){
		return expiraLa;
	}
	
	public String getStringExpirationDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);  	
	    return sdf.format(expiraLa);
	}
	
	public String getNumarAuto() {
		return numarAuto;
	}

	public void setNumarAuto(String numarAuto) {
		this.numarAuto = numarAuto;
	}

	public String getSerieSasiu() {
		return serieSasiu;
	}

	public void setSerieSasiu(String serieSasiu) {
		this.serieSasiu = serieSasiu;
	}
	
	
}
