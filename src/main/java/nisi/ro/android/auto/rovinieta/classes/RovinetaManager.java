/*
 * Queries an online road-vignette service for a vehicle: a captcha image is fetched first, then
 * the user's captcha answer plus plate and chassis numbers are sent, and the outcome goes back
 * through the RequestComplete listener. One lazily created instance holds a single OkHttp client
 * whose cookie jar and logging interceptor are shared by every request. Each network call runs on
 * its own background thread and hands its result to the listener through the parent Activity's
 * runOnUiThread, so setListener and setActivity must be called before any request. The _old
 * methods scrape an HTML form page instead of calling the JSON endpoints, and pageURL is mutable
 * state that getCaptcha and requestData rewrite.
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nisi.ro.android.auto.rovinieta.classes.helpers.OkHttp3CookieStore;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class RovinetaManager {

    /**
     * Created on the first getInstance call and reused afterwards, so the client and its cookie
     * jar persist across requests.
     */
    private static RovinetaManager instance;
    /**
     * Receives every result; all callbacks are meant to run on the UI thread of parent.
     */
    private RequestComplete listener;
    private OkHttpClient client;
    private Activity parent;
    /**
     * Plate and chassis from the last request call; checkData echoes these back to the listener
     * instead of the values found in the page.
     */
    private String plateNumber,chassisSeries;
    private String userAgent;
    /**
     * Starts as the verification page used by getCaptcha_old and requestData_old; getCaptcha and
     * requestData overwrite it, so the _old methods use whichever URL was stored last.
     */
    private String pageURL="https://verificare-rovinieta.cnadnr.ro/";
    /**
     * Captcha identifier scraped by getCaptcha_old and sent back as capchaRov[id] by
     * requestData_old; reset to null at the start of each captcha fetch.
     */
    private String capchaImgName;


    private RovinetaManager() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs the full headers and bodies of every request and response.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // The certificate setup is applied to the builder first, then the cookie jar and logging
        // interceptor are added before build.
        client = configureCertificateChecks(new OkHttpClient.Builder())
                .cookieJar(new OkHttp3CookieStore())
                .addInterceptor(logging)
                .build();

        // Sent as the User-Agent header by requestData and requestData_old only.
        userAgent = FirebaseRemoteConfig.getInstance().getString("itp_user_agent");
        plateNumber="";
        chassisSeries="";
    }

    public static RovinetaManager getInstance() {
        if(instance == null) { instance = new RovinetaManager();}
        return instance;
    }

    public void setListener(RequestComplete listener) { this.listener = listener; }
    public void setActivity(Activity act) { parent=act;  }

    /**
     * Fetches the captcha image directly and decodes it into a Bitmap; success is reported only
     * when decoding gives a non-null bitmap, so an empty body, a non-image body or an IOException
     * all end in onCapcha(false, null).
     */
    public void getCaptcha() {
        capchaImgName=null;
        // The current epoch milliseconds in the t parameter make every captcha URL different from
        // the previous one.
        pageURL= "https://www.erovinieta.ro/vignettes-portal-web/rest/anonymous/generateCaptchaImage?t=" + String.valueOf(new Date().getTime());
        new Thread() {
            @Override
            public void run() {
                Log.d("nF-fuel-Debug", "get Capcha from: " + pageURL);

                Request.Builder builder = new Request.Builder().get().url(pageURL);
                final Request request = builder.build();

                final Call call = client.newCall(request);

                try {
                    ResponseBody capchaBody = call.execute().body();
                    // A null body is reported as failure right away and the thread ends.
                    if(capchaBody == null) {  parent.runOnUiThread(new Runnable() { public void run() {
                        listener.onCapcha(false,null);
                    } });  return;  }
                    // decodeStream returns null for data it cannot decode, which becomes
                    // success=false below.
                    final Bitmap bmp= BitmapFactory.decodeStream(capchaBody.byteStream());
                    capchaBody.close();
                    parent.runOnUiThread(new Runnable() { public void run() {
                        listener.onCapcha(bmp != null,bmp);
                    } });
                    // Returning here keeps the fallback failure callback at the end from also
                    // firing.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only when the request threw an IOException.
                parent.runOnUiThread(new Runnable() { public void run() { listener.onCapcha(false,null); } });
            }
        }.start();
    }
    /**
     * Two-step captcha fetch: load the page, pull the captcha name out of its HTML, then download
     * pageURL + "images/captcha/" + name + ".png"; for a scraped name "ab12" the image URL ends in
     * images/captcha/ab12.png. The name stays in capchaImgName for requestData_old.
     */
    public void getCaptcha_old() {
        capchaImgName=null;
        new Thread() {
            @Override
            public void run() {
                Log.d("nF-fuel-Debug", "get Capcha from: " + pageURL);

                Request.Builder builder = new Request.Builder().get().url(pageURL);
                final Request request = builder.build();

                final Call call = client.newCall(request);
                final String imgCapchaUrl;

                try {
                    ResponseBody body = call.execute().body();
                    if(body != null) {
                        final String page = body.string();
                        // A maintenance page is reported as an error before any scraping is tried.
                        if (page.contains("Serviciu momentan indisponibil")) {
                            parent.runOnUiThread(new Runnable() {  public void run() {   listener.onError("Serviciu momentan indisponibil"); } });
                            return;
                        }
                        capchaImgName=extractCapchaFromPage(page);
                        imgCapchaUrl= pageURL+"images/captcha/"+capchaImgName+".png";
                        Log.d("nF-fuel-Debug","capcha img: " +imgCapchaUrl);
                    } else { imgCapchaUrl=null; }

                    // Covers both a null page body (the name stays null) and a page where the
                    // captcha pattern was not found.
                    if(capchaImgName==null || capchaImgName.isEmpty()) {  parent.runOnUiThread(new Runnable() {  public void run() { listener.onCapcha(false,null); } });  return;  }

                    builder= new Request.Builder().get().url(imgCapchaUrl);
                    final Request capchaImgRequest = builder.build();
                    ResponseBody capchaBody = client.newCall(capchaImgRequest).execute().body();
                    if(capchaBody == null) {  parent.runOnUiThread(new Runnable() { public void run() {
                        listener.onCapcha(false,null);
                    } });  return;  }
                    final Bitmap bmp= BitmapFactory.decodeStream(capchaBody.byteStream());
                    capchaBody.close();
                    parent.runOnUiThread(new Runnable() { public void run() {
                        listener.onCapcha(bmp != null,bmp);
                    } });
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                parent.runOnUiThread(new Runnable() { public void run() { listener.onCapcha(false,null); } });
            }
        }.start();
    }

    /**
     * Sends captcha, plate and VIN as query parameters of a GET and reads a JSON reply: success
     * true with total > 0 reports the first data entry, taking its dataStop as the expiry date and
     * categorieVehicol.descriere as the category; total 0 reports found=false.
     */
    public void requestData(String capcha, String serie, String numar) {
        this.plateNumber=numar;
        this.chassisSeries=serie;
        // The built query URL is stored in the shared pageURL field.
        pageURL="https://www.erovinieta.ro/vignettes-portal-web/rest/anonymous/roadTax/getRoadtax?captcha="+capcha+"&plateNo="+numar+"&vin="+serie;
        Log.d("nF-fuel-Debug","url: "+pageURL);
        Log.d("nF-fuel-Debug","data: "+numar+", "+serie+", "+capcha);

        final Request.Builder builder = new Request.Builder().url(pageURL).get();
        builder.addHeader("User-Agent", userAgent);
        builder.addHeader("Referer","https://www.erovinieta.ro/vignettes-portal-web/");
        builder.addHeader("Host","www.erovinieta.ro");
        builder.addHeader("DNT","1");
        final Request request = builder.build();
        // The Call is created on the calling thread but executed only on the background thread
        // below.
        final Call call = client.newCall(request);

        new Thread() {
            @Override
            public void run() {
                //Get request
                try {
                    ResponseBody body = call.execute().body();
                    if(body != null) {
                        Log.d("nF-fuel-Debug","body not null");
                        final String responseBody = body.string();
                        Log.d("nF-fuel-Debug","body size: "+responseBody.length());
                        Log.d("nF-fuel-Debug","body: "+responseBody);
                        // The body is read on the background thread, then parsed and reported on
                        // the UI thread.
                        parent.runOnUiThread(new Runnable() {  public void run() {
                            Log.d("nF-fuel-Debug","parsing body");

                            try {
                                JSONObject obj = new JSONObject(responseBody);

                                // When success is true but there is no total key, the method
                                // returns without calling the listener at all.
                                if(obj.has("success") && obj.getBoolean("success")) {
                                    if(obj.has("total")) {
                                        if(obj.getInt("total")>0) {
                                            JSONObject vinietaObj = obj.getJSONArray("data").getJSONObject(0);
                                            // dataStop is read as epoch milliseconds and wrapped
                                            // directly in a Date.
                                            long millisecondValue = vinietaObj.getLong("dataStop");
                                            Log.d("nF-fuel-Debug","miliseconds: "+millisecondValue);
                                            Date expirare = new Date(millisecondValue);
                                            String categoria = vinietaObj.getJSONObject("categorieVehicol").getString("descriere");
                                            listener.onSuccessResponse(true,numar,serie,categoria,expirare,new Date());
                                        } else { listener.onSuccessResponse(false,numar,serie,null,null,new Date()); }
                                    }
                                    return;
                                } else if(obj.has("message")) { listener.onError(obj.getString("message")); return; }
                            } catch (JSONException e) {e.printStackTrace(); }
                            // Reached when the reply is not valid JSON, or when success is false
                            // or missing and there is no message key.
                            listener.onError("serverul CNADNR este inaccesibil momentan, reincercati mai tarziu");
                        } });
                        return;
                    }
                    else {
                        Log.d("nF-fuel-Debug","body is null");
                        parent.runOnUiThread(new Runnable() {  public void run() {  listener.onError("body is null"); } });
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException is reported with the same text as a null body.
                parent.runOnUiThread(new Runnable() {  public void run() {  listener.onError("body is null"); } });
            }
        }.start();
    }

    /**
     * Posts the verification form with the captcha id scraped by getCaptcha_old and the typed
     * answer, plus plate and chassis, so getCaptcha_old must run first; the HTML reply is passed
     * to checkData on the UI thread.
     */
    public void requestData_old(String capcha, String serie, String numar) {
        this.plateNumber=numar;
        this.chassisSeries=serie;
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("capchaRov[id]", capchaImgName);
        formBuilder.add("numar", numar);
        formBuilder.add("serie", serie);
        formBuilder.add("capchaRov[input]", capcha);
        formBuilder.add("verifica", "Verifica");  //Button "Verifica" content
        final FormBody formBody = formBuilder.build();
        Log.d("nF-fuel-Debug","url: "+pageURL);
        Log.d("nF-fuel-Debug","data: "+numar+", "+serie+", "+capcha);

        final Request.Builder builder = new Request.Builder().url(pageURL).post(formBody);
        builder.addHeader("User-Agent", userAgent);
        builder.addHeader("Referer","https://verificare-rovinieta.cnadnr.ro/");
        builder.addHeader("Host","verificare-rovinieta.cnadnr.ro");
        builder.addHeader("Origin","https://verificare-rovinieta.cnadnr.ro");
        final Request request = builder.build();
        final Call call = client.newCall(request);

        new Thread() {
            @Override
            public void run() {
                try {
                    ResponseBody body = call.execute().body();
                    if(body != null) {
                        Log.d("nF-fuel-Debug","body not null");
                        final String page = body.string();
                        Log.d("nF-fuel-Debug","body size: "+page.length());
                        parent.runOnUiThread(new Runnable() {  public void run() {
                            Log.d("nF-fuel-Debug","parsing body");
                            checkData(page);
                        } });
                        return;
                    }
                    else {
                        Log.d("nF-fuel-Debug","body is null");
                        parent.runOnUiThread(new Runnable() {  public void run() {  listener.onError("body is null"); } });
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                parent.runOnUiThread(new Runnable() {  public void run() {  listener.onError("body is null"); } });
            }
        }.start();
    }

    /**
     * Classifies the HTML reply in a fixed order: wrong-code text gives an error, no-vignette text
     * gives found=false, otherwise a pattern extracts plate, chassis, category and expiry date. A
     * date that does not parse and a page the pattern does not match each raise onError and log a
     * separate analytics event.
     */
    private void checkData(String page) {
        Log.d("nF-fuel-Debug",page);

        // This onError call is direct rather than posted, relying on checkData already running on
        // the UI thread.
        if (page.contains("Cod verificare incorect!")) { listener.onError("Cod verificare incorect!"); return;  }
        else if (page.contains("nu exista rovinieta valabila")) { parent.runOnUiThread(new Runnable() { public void run() {
                listener.onSuccessResponse(false,plateNumber,chassisSeries,null,null,new Date());
            } });
            return; }

        Pattern pattern = Pattern.compile("<p>Pentru vehiculul cu  numarul de inmatriculare <b>(.*?)<\\/b> si  seria de sasiu <b>(.*?)<\\/b><\\/br> exista rovinieta categoria <b>(.*?)<\\/b> valabila pana la data <b>(.*?)<\\/b>");
        Matcher matcher = pattern.matcher(page);
        // The pattern always has four groups, so find() alone decides whether the success branch
        // is taken.
        if( matcher.find() && matcher.groupCount()==4) {
            Log.d("nF-fuel-Debug","Found: "+matcher.group(1)+", "+matcher.group(2)+", "+matcher.group(3)+", "+matcher.group(4));

            // The MMM month name is matched against the device's default locale, so the page's
            // month abbreviation parses only if it matches that locale's names.
            SimpleDateFormat dateFormatPattern = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
            final String categorie= matcher.group(3);
            try {
                final Date dataExpirare= dateFormatPattern.parse(matcher.group(4));
                parent.runOnUiThread(new Runnable() { public void run() {
                    // The plate and chassis reported here come from the fields, not from regex
                    // groups 1 and 2.
                    listener.onSuccessResponse(true,plateNumber,chassisSeries,categorie,dataExpirare,new Date());
                } });
                return;
            } catch (ParseException e) {
                Log.d("nF-fuel-Debug",e.getMessage());
                parent.runOnUiThread(new Runnable() { public void run() {
                    listener.onError("Serverul CNADNR inaccesibil");
                    FirebaseAnalytics.getInstance(parent).logEvent("server_cnadnr_inaccesible",new Bundle());
                } });
                return;
            }
        }
        parent.runOnUiThread(new Runnable() { public void run() {
            listener.onError("Serverul CNADNR a trimis un raspuns eronat");
            Log.d("nF-fuel-Debug","pattrn: <p>Pentru vehiculul cu  numarul de inmatriculare <b>(.*?)<\\/b> si  seria de sasiu <b>(.*?)<\\/b><\\/br> exista rovinieta categoria <b>(.*?)<\\/b> valabila pana la data <b>(.*?)<\\/b>");
            Log.d("nF-fuel-Debug","page: "+page);
            FirebaseAnalytics.getInstance(parent).logEvent("rov_regex_error",new Bundle());
        } });
    }

    /**
     * Returns the text between "images/captcha/" and the last "png" later on the same line,
     * because the group is greedy and the unescaped dot before png matches any character;
     * "images/captcha/ab12.png" yields "ab12". Returns null when nothing matches.
     */
    private String extractCapchaFromPage(String pageContent) {
        Pattern pattern = Pattern.compile("images\\/captcha\\/(.*).png");
        Matcher matcher = pattern.matcher(pageContent);
        if( matcher.find() && matcher.groupCount()==1) {
            Log.d("nF-fuel-Debug","Found: "+matcher.group(1));
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Installs an SSL socket factory whose trust manager forwards every check to the platform's
     * default X509 trust manager, and a hostname verifier that forwards to HttpsURLConnection's
     * default verifier. If any step throws, the exception is ignored and the builder is returned
     * as it was.
     */
    private static OkHttpClient.Builder configureCertificateChecks(OkHttpClient.Builder builder) {
        try {
            // A trust manager that validates certificate chains against the platform's trusted CAs
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            trustManagerFactory.init((KeyStore) null);
            // Only the first trust manager returned is used, and it is cast to X509TrustManager.
            final X509TrustManager systemTrust = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            systemTrust.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            systemTrust.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return systemTrust.getAcceptedIssuers();
                        }
                    }
            };

            // Passing null key managers to init means no client certificate is offered.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        } catch (Exception e) {
        }
        return builder;
    }

    /**
     * Callbacks for captcha results, vignette lookup results and error messages.
     */
    public interface RequestComplete{
        void onCapcha(boolean success, Bitmap bmp);
        /**
         * dataVerificare is always the moment the result was reported, created with new Date().
         */
        void onSuccessResponse(final boolean found, final String plateNumber, final String chassisNumber, final String categorie, final Date dataExpirare, final Date dataVerificare);
        void onError(String message);
    }
}
