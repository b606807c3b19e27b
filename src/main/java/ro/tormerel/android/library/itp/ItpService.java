/*
 * Runs the ITP lookup against a web form in two steps: getCapcha downloads the captcha image,
 * then, after the user types it, setFormData, validateForm and postData send the CIV series and
 * code and parse the HTML reply. Each network step runs on a new worker thread and reports through
 * a Handler bound to the calling thread's Looper, which then calls the ItpServiceState listener,
 * so setServiceStateListener must come first. The one Itp object holds both the form input and the
 * parsed result, and the Bitmap field carries the image from worker to handler. A process-wide
 * cookie store lets cookies from the captcha request go back with the later POST.
 */
package ro.tormerel.android.library.itp;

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

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;

import ro.tormerel.android.library.itp.Interfaces.ItpServiceState;
import ro.tormerel.android.library.utils.Util;

public class ItpService {

	/**
	 * getCapcha fetches the image straight from this fixed address; it does not read a form page
	 * first to find an id.
	 */
	private static final String capcha_url = "https://prog.rarom.ro/rarpol/images/?0576";
	public static int FORM_OK 	 	 = 1;
	public static int EMPTY_CAPCHA   = 2; 
	public static int EMPTY_CIV 	 = 3; 

	/**
	 * Written by the getCapcha worker thread and read by its handler on the calling thread after
	 * message 0.
	 */
	private Bitmap bmp = null;

	private Context ctx;
	private ItpServiceState listener;

	private Itp itp;

	public ItpService(Context ctx) {
		this.ctx = ctx;
		itp = new Itp(ctx.getResources().getString(R.string.rarom_service_url));
		// Sets the process-wide default, so every HttpURLConnection in the app keeps and resends
		// cookies; constructing another service replaces this store with an empty one.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@SuppressLint("HandlerLeak")
	public void getCapcha(){
		// A Handler built with no Looper argument binds to the thread calling getCapcha, which
		// must have a Looper, such as the main thread. Codes: 9 progress, 0 image ready, 1 service
		// down.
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
			}
		};

		Thread updateThread = new Thread(new Runnable(){
			public void run() {
				
				handler.sendEmptyMessage(9);
				try {
					URL url = new URL(capcha_url);

					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:13.0) Gecko/20100101 Firefox/13.0.1");
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.connect();

					InputStream io = connection.getInputStream();

					bmp = BitmapFactory.decodeStream(io);
					io.close();
					connection.disconnect();
					// decodeStream returns null for data that is not an image, such as an error
					// page, and that is reported as service down.
					if(bmp != null){		
						handler.sendEmptyMessage(0);
					}else{							
						handler.sendEmptyMessage(1);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("nF-fuel-Debug",e.toString());
					// Network failures are also reported as service down.
					handler.sendEmptyMessage(1);
				}
			}
		});
		updateThread.start();

	}

	@SuppressLint("HandlerLeak")
	public void postData(){
		// Codes: 2 progress, 1 reply parsed, 3 network failure. For code 1 the checks run in
		// order, so a rejected captcha wins even though analysePage then leaves the CIV flag and
		// expiry from an earlier reply untouched.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if(msg.what == 1){	
					if(itp.isCorrectCapcha()){
						if(!itp.isIncorectCiv()){
							// expiraLa 0 means the reply held no readable date, which is shown as
							// no record.
							if(itp.getExpiraLa() != 0){
								listener.showVignette(itp);
							}else{
								listener.showMessage(ctx.getResources().getString(R.string.rarom_message_no_record));
							}
						}else{
							listener.showMessage(ctx.getResources().getString(R.string.rarom_message_incorect_civ));
						}
					}else{
						listener.showMessage(ctx.getResources().getString(R.string.rarom_message_cod_incorect));
					}
				}
				if(msg.what == 2){
					listener.showProgress("Va rog asteptati ...");
				}
				if(msg.what == 3){
					listener.serviceDown();
				}
			}
		};

		Thread updateThread = new Thread(new Runnable(){
			public void run() {
				
				handler.sendEmptyMessage(2);
				try {

					URL url = new URL(itp.getFormUrl());

					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:13.0) Gecko/20100101 Firefox/13.0.1");
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.connect();

					// The typed values go in URL-encoded.
					String postData = "serie_civ=" + URLEncoder.encode(itp.getSerieCiv(), "UTF-8") + "&cod_verif="+URLEncoder.encode(itp.getCapchaText(), "UTF-8");
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					out.writeBytes(postData);
					out.flush();
					out.close();


					InputStream io = connection.getInputStream();				
					// analysePage changes and returns the same Itp it is given, so the shared
					// field keeps pointing at that object.
					itp = analysePage(itp, io);

					handler.sendEmptyMessage(1);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("nF-fuel-Debug", e.toString());
					handler.sendEmptyMessage(3);
				}
			}
		});
		updateThread.start();
	}





	public void setServiceStateListener(ItpServiceState listener) {
		this.listener = listener;
	}


	/**
	 * Must be called with non-null values before validateForm or postData, which call length() and
	 * URLEncoder.encode on them.
	 */
	public void setFormData(String capcha, String serieCiv) {
		itp.setCapchaText(capcha);
		itp.setSerieCiv(serieCiv);
		
	}

	/**
	 * Checks run in order and the first empty field wins: with both captcha and CIV empty the
	 * result is EMPTY_CAPCHA (2).
	 */
	public int validateForm() {
		if(itp.getCapchaText().length() == 0)		return EMPTY_CAPCHA;
		if(itp.getSerieCiv().length() == 0) 		return EMPTY_CIV;

		return FORM_OK;
	}


	/**
	 * Updates flags from the reply HTML. If the captcha-rejected text is present, only
	 * correctCapcha changes. If the record marker is present, the date is parsed into expiraLa and
	 * incorectCiv is cleared. The CIV error marker sets incorectCiv. Any other page clears
	 * incorectCiv. Unless the captcha was rejected, expiraLa is 0 when no date was read.
	 */
	public Itp analysePage(Itp itp, InputStream io) {

		String contents = Util.convertStreamToString(io);
		String regex;

		Pattern pattern;
		Matcher matcher;

		if(contents.contains(ctx.getResources().getString(R.string.rarom_txt_cod_incorect))){
			itp.setCorrectCapcha(false);
		}else{
			itp.setCorrectCapcha(true);
			// Reset so that a date from an earlier reply cannot survive a reply without one.
			itp.setExpiraLa(0);

			if(contents.contains("este &#238;n eviden&#355;a R.A.R")){
				regex = "valabil p&#226;n&#259; la <b>(.*?)</b>";
				pattern = Pattern.compile(regex);
				matcher = pattern.matcher(contents);

				if (matcher.find()){

					// The middle dash-separated token is swapped for the number Util.monthToNr
					// gives for it, and the result is then parsed as dd-MM-yyyy.
					String[] monthDay = matcher.group(1).split("-");
					String dateString = matcher.group(1).replace(monthDay[1], String.valueOf(Util.monthToNr(monthDay[1])));

					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
					// Non-lenient, so an impossible date such as 31-04-2024 throws ParseException
					// instead of rolling over to 01-05-2024.
					sdf.setLenient(false);
					try {

						// Stores midnight of that day in the device's default time zone, as epoch
						// milliseconds.
						itp.setExpiraLa(sdf.parse(dateString).getTime());
						itp.setIncorectCiv(false);

					} catch (ParseException e) {
						if(App.debug) Log.d("nF-fuel-Debug", e.getMessage() + "\n" + matcher.group(1));
						// On a parse failure expiraLa stays 0 and incorectCiv keeps its earlier
						// value, so the handler shows either the CIV message or the no-record
						// message.
						itp.setServiceUnavailable(true);
					} 

				}else{
					if(App.debug) Log.d("nF-fuel-Debug",  "Unknown error: " + contents);
				}
			}else if(contents.contains("<u>Seria de C.I.V. nu este corect\u0103</u>")){
				itp.setIncorectCiv(true);
			}else{
				itp.setIncorectCiv(false);
				contents.contains("\u00cen urma c\u0103utarii, nu s-au g\u0103sit \u00eenregistr\u0103ri");
			}

		}

		return itp;
	}

	/**
	 * Returns the live shared object, which a running postData worker may replace.
	 */
	public Itp getItpObject() {
		return itp;
	}



}
