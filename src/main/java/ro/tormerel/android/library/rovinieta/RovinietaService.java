/*
 * Runs the vignette lookup against a web form. getCapcha loads the form page, cuts the captcha id
 * out of its HTML and then downloads that captcha image; after the user types the code,
 * setFormData, validateForm and postData send plate, chassis series, code and id, and the HTML
 * reply is parsed into the shared Rovinieta. Network work runs on new worker threads that report
 * through a Handler bound to the caller's Looper, which then calls the VignetteServiceState
 * listener, so the listener must be set first. The process-wide cookie store keeps cookies from
 * the form page and resends them with the image request and the POST.
 */
package ro.tormerel.android.library.rovinieta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nisi.ro.android.auto.rovinieta.R;

import ro.tormerel.android.library.rovinieta.Interfaces.VignetteServiceState;
import ro.tormerel.android.library.utils.Util;

public class RovinietaService {

	public static int FORM_OK 	 	 = 1;
	public static int EMPTY_CAPCHA   = 2; 
	public static int EMPTY_VIN_NR 	 = 3; 
	public static int EMPTY_CARPLATE = 4; 

	private Bitmap bmp = null;
	private Context ctx;
	private VignetteServiceState listener;
	private Rovinieta rovinieta;
		
	public RovinietaService(Context ctx){    
		this.ctx = ctx;
		rovinieta = new Rovinieta( ctx.getResources().getString(R.string.cnadnr_service_url));

		// Replaces the process-wide cookie store with an empty one that accepts all cookies; this
		// also affects an ItpService built earlier.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	} 
	
	public void setVignetteServiceStateListner(VignetteServiceState listener){
		this.listener = listener;
	}

	public void setFormData(String capcha, String vinNumber, String carPlate){
			rovinieta.capchaText = capcha;
			rovinieta.serieSasiu = vinNumber;
			rovinieta.numarAuto  = carPlate;
	} 
		
	/**
	 * The first empty field wins, in the order captcha, chassis series, plate: with only the plate
	 * empty the result is EMPTY_CARPLATE (4). Null fields throw NullPointerException, so
	 * setFormData must run first.
	 */
	public int validateForm(){			
			if(rovinieta.capchaText.length() == 0)   return EMPTY_CAPCHA;			
			if(rovinieta.serieSasiu.length() == 0)   return EMPTY_VIN_NR;			
			if(rovinieta.numarAuto.length() == 0)    return EMPTY_CARPLATE;
			
	        return FORM_OK;
	}

	public Rovinieta getRovinieta() {
		return rovinieta;
	}

	public String getCapchaURLFromPage(String html) {
		// Cleared on each call so that an earlier unavailable page does not stick.
		rovinieta.serviciuIndisponibil = false;
		
		if(html.contains(ctx.getResources().getString(R.string.serviciu_indisponibil))){
			rovinieta.serviciuIndisponibil = true;
			return "";
		}
		
		// Takes the text starting 21 characters after the last src=" and ending before the first
		// .png. For example, with the last src=" at index 100 and the first .png at 130, subCapcha
		// is characters 121 to 129. The page must have the captcha as its last src attribute and
		// its first .png.
		rovinieta.subCapcha = html.substring(html.lastIndexOf("src=\"") +21, html.indexOf(".png"));
		return rovinieta.getCapchaUrl();
	} 

	@SuppressLint("HandlerLeak")
	public void getCapcha(){
		// Codes: 9 progress, 0 image ready, 1 undecodable image or network failure, 2 unavailable
		// page; both 1 and 2 end in serviceDown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if(msg.what == 9){
					listener.showProgress("Va rog asteptati ...");
				}
				if(msg.what == 1){	
					listener.serviceDown();
				}
				if(msg.what == 0){
					listener.showCapcha(bmp);
				}
				if(msg.what == 2){
					listener.serviceDown();
				}   
			}
		};

		Thread updateThread = new Thread(new Runnable(){
			public void run() {

				handler.sendEmptyMessage(9);
				try {

					URL url = new URL(rovinieta.getFormUrl());
					HttpURLConnection connection = getConnection(url, "GET");
					InputStream io = connection.getInputStream();
					
					// Sets subCapcha, which both the image URL below and the later POST rely on,
					// and sets serviciuIndisponibil.
					getCapchaURLFromPage(Util.convertStreamToString(io));
				
					if(!rovinieta.serviciuIndisponibil){
						URL capchaUrl = new URL(rovinieta.getCapchaUrl());
						HttpURLConnection capchaConnection = getConnection(capchaUrl, "GET");

						InputStream capchaIo = capchaConnection.getInputStream();

						// A null bitmap, returned when the reply is not an image, is reported as
						// service down.
						bmp = BitmapFactory.decodeStream(capchaIo);
						capchaIo.close();
						capchaConnection.disconnect();
						if(bmp != null){		
							handler.sendEmptyMessage(0);
						}else{							
							handler.sendEmptyMessage(1);
						}
					}else{
						handler.sendEmptyMessage(2);
					}



				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("nF-fuel-Debug",e.toString());
					handler.sendEmptyMessage(1);
				}
			}
		});
		updateThread.start();

	}
	
	public HttpURLConnection getConnection(URL url, String method)throws IOException{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:13.0) Gecko/20100101 Firefox/13.0.1");
		connection.setRequestProperty("Referer", "http://www.cnadnr.ro/pagina.php?idg=184");
		connection.setRequestProperty("Host", "verificare-rovinieta.cnadnr.ro");
		connection.setRequestMethod(method);
		connection.setDoInput(true); 
		// Output is enabled only for POST; since no connect() is called here, getInputStream or
		// getOutputStream opens the connection.
		connection.setDoOutput(method.equals("POST"));
		return connection;		
	}

	@SuppressLint("HandlerLeak")
	public void postData(){
		// Codes: 2 progress, 1 reply parsed, 3 network failure. A correct captcha with a valid
		// vignette shows the vignette; any parse outcome that cleared correctCapcha, including a
		// missing date, shows the wrong-code message.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if(msg.what == 1){
					if(rovinieta.isCapchaCorect()){
						if(!rovinieta.isRovinietaInvalida()){
							listener.showVignette(rovinieta);
						}else{
							listener.showMessage(ctx.getResources().getString(R.string.message_rov_nevalida));
						}
					}else{
						listener.showMessage(ctx.getResources().getString(R.string.message_cod_incorect));
					}
				}else if(msg.what == 2){
					listener.showProgress("Va rog asteptati ...");	
				}else if(msg.what == 3){
					listener.serviceDown();
				}
			}
		};

		Thread updateThread = new Thread(new Runnable(){
			public void run() {

				handler.sendEmptyMessage(2);
				try {

					URL url = new URL(rovinieta.getFormUrl());

					HttpURLConnection connection = getConnection(url, "POST");
				 
					// subCapcha must come from the latest getCapcha, so the typed text matches the
					// captcha shown. The typed values go in URL-encoded.
					String postData = "capchaRov[id]="+rovinieta.subCapcha+"&numar="+URLEncoder.encode(rovinieta.numarAuto, "UTF-8")+"&serie="+URLEncoder.encode(rovinieta.serieSasiu, "UTF-8")+"&capchaRov[input]="+URLEncoder.encode(rovinieta.capchaText, "UTF-8")+"&verifica=Verifica";
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					out.writeBytes(postData);
					out.flush();
					out.close();

					InputStream io = connection.getInputStream();
					// analysePage updates and returns the same object it is given.
					rovinieta = analysePage(rovinieta, io);
					handler.sendEmptyMessage(1);

				} catch (MalformedURLException e) {
				e.printStackTrace();
				} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
				}
			
			}
		});
		updateThread.start();
	}


	
	private Rovinieta analysePage(Rovinieta rovinieta, InputStream io) {

		String contents = Util.convertStreamToString(io);
		// A rejected captcha returns at once, leaving rovinietaInvalida and expiraLa as an earlier
		// reply set them; the handler checks correctCapcha first, so those values are not read.
		if(contents.contains(ctx.getResources().getString(R.string.txt_cod_incorect))){
			rovinieta.correctCapcha = false;
			return rovinieta;
		}

		rovinieta.correctCapcha = true;
		// An invalid-vignette page also returns early, and expiraLa is not updated.
		if(contents.contains(ctx.getResources().getString(R.string.txt_rov_invalida))){
			rovinieta.rovinietaInvalida = true;
			return rovinieta;
		}
		rovinieta.rovinietaInvalida = false;

		String regex;
		Pattern pattern;
		Matcher matcher;
		try {
			regex = "valabila pana la data <b>(.*?)</b>";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(contents);

			if (matcher.find()){
				// The middle dash-separated token is replaced by the number Util.monthToNr gives
				// for it, and the result is parsed as dd-MM-yyyy at midnight in the device's
				// default time zone. A value with no dash throws ArrayIndexOutOfBoundsException on
				// monthday[1], which the IndexOutOfBoundsException catch below turns into
				// correctCapcha false.
				String [] monthday = matcher.group(1).split("-");
				String newdata = matcher.group(1).replace(monthday[1], String.valueOf(Util.monthToNr(monthday[1]))); 

				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);  
				// Non-lenient, so 30-02-2024 is rejected rather than rolled into March.
				sdf.setLenient(false);
				try {
					rovinieta.expiraLa = sdf.parse(newdata).getTime();
					rovinieta.correctCapcha    =  true;
					rovinieta.rovinietaInvalida = false;
				} catch (ParseException e) {
					// A date that does not parse, such as an unknown month, is treated like a
					// reply with no date.
					Log.d("nF-fuel-Debug", e.getMessage());
					rovinieta.correctCapcha = false;
				}

			}else{
				// A page that passed both checks but has no date text is reported as a wrong
				// captcha.
				rovinieta.correctCapcha = false;
				return rovinieta;
			}
		} catch (IllegalStateException e) {
		} catch (IndexOutOfBoundsException e) {
			Log.d("nF-fuel-Debug", e.getMessage());
			rovinieta.correctCapcha = false;
		}

		return rovinieta;
	}

}
