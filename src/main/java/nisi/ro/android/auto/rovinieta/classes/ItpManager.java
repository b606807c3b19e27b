/*
 * Runs a two-step online ITP validity lookup: getCaptcha loads the form page and a verification
 * image, the user reads the code, and requestData posts that code with a CIV number and parses the
 * returned page. It is a lazily created singleton whose URLs, form field names and user agent come
 * from Firebase Remote Config when it is first built. One OkHttp client with a cookie jar sends
 * the cookies set during the page and image loads back with the later post. Network work runs on
 * new threads, and every outcome reaches the RequestComplete listener on the stored Activity's UI
 * thread, so setListener and setActivity must be called before either request.
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nisi.ro.android.auto.rovinieta.classes.helpers.OkHttp3CookieStore;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class ItpManager {

    /**
     * These initial values are always overwritten by the constructor.
     */
    private String pageURL = "https://prog.rarom.ro/rarpol/rarpol.asp";
    private String chapchaURL = "https://prog.rarom.ro/rarpol/images/?0576";
    /**
     * Names of the posted form fields; chapchaFieldName can be replaced by the name scraped in
     * getCaptcha.
     */
    private String civFieldName;
    private String chapchaFieldName;
    private String userAgent;

    private static ItpManager instance;
    private OkHttpClient client;
    private Activity parent;
    private RequestComplete listener;
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Configuration is read only once, so Remote Config values fetched later do not reach these
     * fields; only use_remote_capcha_field is read again on each getCaptcha.
     */
    private ItpManager() {
        client = new OkHttpClient.Builder().cookieJar(new OkHttp3CookieStore()).build();
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        pageURL = mFirebaseRemoteConfig.getString("itp_form_submit_url");
        chapchaURL = mFirebaseRemoteConfig.getString("itp_capcha_url");
        civFieldName = mFirebaseRemoteConfig.getString("itp_civ_field");
        chapchaFieldName = mFirebaseRemoteConfig.getString("itp_capcha_field");
        userAgent = mFirebaseRemoteConfig.getString("itp_user_agent");
    }
    /**
     * The first call creates the instance and later calls return it, so the listener, activity and
     * scraped field name persist between callers.
     */
    public static ItpManager getInstance() {
        if (instance == null) {
            instance = new ItpManager();
        }
        return instance;
    }

    public void setListener(RequestComplete listener) {
        this.listener = listener;
    }

    /**
     * The activity supplies runOnUiThread for every callback; if it or the listener is null, the
     * worker threads throw NullPointerException when they report.
     */
    public void setActivity(Activity parent) {
        this.parent = parent;
    }

    /**
     * On a new thread, GETs pageURL to learn the current name of the four-character code input,
     * then GETs the captcha image with the same cookie-carrying client and reports the decoded
     * Bitmap through onCapcha.
     */
    public void getCaptcha() {
        Log.d("nF-fuel-Debug", "capcha code url: " + pageURL);
        final Request request = new Request.Builder()
                .get()
                .url(pageURL)
                .build();
        final Call c = client.newCall(request);
        new Thread() {
            public void run() {
                try {
                    // execute blocks until the response arrives, which is why this runs off the UI
                    // thread, where Android rejects network calls.
                    ResponseBody responseBody = c.execute().body();
                        if (responseBody != null) {
                            String responseStr = responseBody.string();
                            // find the capcha name
                            Pattern pattern = Pattern.compile("<input\\s*class=\"inp\"\\s*type=\"text\"\\s*name=\"(.*?)\"\\s*size=\"11\"\\s*maxlength=\"4\"\\s*onmouseover=\".*?\"\\s*onmouseout=\"return nd\\(\\);\">");
                            Matcher matcher = pattern.matcher(responseStr);
                            if (matcher.find()) {
                                // The scraped name replaces the Remote Config one only when
                                // use_remote_capcha_field is "0"; with any other value, or when
                                // the pattern finds no match, chapchaFieldName keeps its previous
                                // value.
                                if (mFirebaseRemoteConfig.getString("use_remote_capcha_field").equals("0")) {
                                    Log.d("nF-fuel-Debug", "Found and using: " + matcher.group(1));
                                    chapchaFieldName = matcher.group(1);
                                }
                            }
                        }

                         // The image is fetched even when the page body was null, so a missing
                         // page does not stop the captcha.
                         Request request = new Request.Builder()
                                .get()
                                .url(chapchaURL)
                                .build();

                        ResponseBody body = client.newCall(request).execute().body();
                        if (body != null) {
                            // decodeStream returns null for bytes it cannot decode, and onCapcha
                            // then reports a failure.
                            final Bitmap bmp = BitmapFactory.decodeStream(body.byteStream());
                            body.close();
                            parent.runOnUiThread(new Runnable(){
                                public void run(){
                                    listener.onCapcha(bmp != null, bmp);
                                }
                            });
                            // Returning here skips the failure report below, so onCapcha fires
                            // once per call: from this branch, or with false and null for a null
                            // image body or an IOException from either request.
                            return;
                        }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                parent.runOnUiThread(new Runnable(){
                    public void run(){
                        listener.onCapcha(false, null);
                    }
                });
            }
        }.start();
    }

    /**
     * cpCode is the text the user read from the captcha image; the post runs on a new thread, and
     * the returned page goes to checkData on that thread.
     */
    public void requestData(String cpCode, String civ) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add(civFieldName, civ);
        formBuilder.add(chapchaFieldName, cpCode);

        FormBody formBody = formBuilder.build();

        Request.Builder requestBuider = new Request.Builder()
                .url(pageURL)
                .post(formBody);

        // These fixed headers name the lookup host and page as origin and referrer whatever
        // pageURL holds; only the user agent comes from Remote Config.
        requestBuider.addHeader("Host", "prog.rarom.ro");
        requestBuider.addHeader("Origin", "https://prog.rarom.ro");
        requestBuider.addHeader("Referer", "https://prog.rarom.ro/rarpol/rarpol.asp");
        requestBuider.addHeader("Upgrade-Insecure-Requests", "1");
        requestBuider.addHeader("User-Agent", userAgent);

        final Request request = requestBuider.build();

        final Call c = client.newCall(request);

        new Thread() {
            public void run() {
                try {
                    ResponseBody body =  c.execute().body();
                    if (body != null) {
                        String page = body.string();
                        checkData(page);
                    } else {
                        parent.runOnUiThread(new Runnable(){
                            public void run(){
                                listener.onError("body is null");
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    parent.runOnUiThread(new Runnable(){
                        public void run(){
                            listener.onError("body is null");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread and reports one outcome per page: the wrong-code message gives an
     * error, the found-vehicle marker leads to parsing, and any other page is error 101.
     */
    private void checkData(final String page) {
        if (page.contains("Codul de verificare a fost copiat incorect")) {
            parent.runOnUiThread(new Runnable(){
                public void run(){
                    listener.onError("Cod verificare incorect!");
                }
            });
            return;
        }
        // The markers and pattern match the page's raw HTML entities, such as &#259;, not decoded
        // characters.
        if (page.contains("Vehicul g&#259;sit")) {
            Pattern pattern = Pattern.compile("Acesta este rezultatul obtinut ast&#259;zi (.*?) ora (.*?)<\\/span><br><br>Vehiculul cu seria CIV <b>(.*?)<\\/b> este &#238;n eviden&#355;a R.A.R. &#351;i figureaz&#259; cu I.T.P. valabil&#259; p&#226;n&#259; la <b>(.*?)<\\/b>");
            Matcher matcher = pattern.matcher(page);
            // The pattern always has four groups, so this branch depends on find alone; the groups
            // hold the answer's date and time, the CIV as the page prints it, and the validity end
            // date.
            if (matcher.find() && matcher.groupCount() > 0) {
                Log.d("nF-fuel-Debug", "Found: " + matcher.group(1) +  ", " + matcher.group(2) + ", " + matcher.group(3) + ", " + matcher.group(4));
                // The end date must read day, month abbreviation and four-digit year joined by
                // hyphens; MMM is parsed in the device's default locale, so month text that does
                // not match that locale's short names fails with error 103.
                SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                final String civ = matcher.group(3);

                try {
                    final Date validityUntil = format.parse(matcher.group(4));
                    parent.runOnUiThread(new Runnable(){
                        public void run(){
                            // lastCheckDate is the device time when the callback runs, not the
                            // time printed in groups 1 and 2.
                            listener.onSuccessResponse(civ, validityUntil, new Date());
                        }
                    });
                } catch (final ParseException e) {
                    Log.d("nF-fuel-Debug", e.getMessage());
                    parent.runOnUiThread(new Runnable(){
                        public void run(){
                            listener.onError("Formatul raspunsului este eronat (103)");
                        }
                    });
                }
            } else {
                parent.runOnUiThread(new Runnable(){
                    public void run(){
                        listener.onError("Formatul raspunsului este eronat (102)");
                        Log.d("nF-fuel-Debug", "pattrn: " + "Acesta este rezultatul obtinut ast&#259;zi (.*?) ora (.*?)<\\/span><br><br>Vehiculul cu seria CIV <b>(.*?)<\\/b> este &#238;n eviden&#355;a R.A.R. &#351;i figureaz&#259; cu I.T.P. valabil&#259; p&#226;n&#259; la <b>(.*?)<\\/b>");
                        Log.d("nF-fuel-Debug", "page: " + page);
                    }
                });
            }
        } else {
            parent.runOnUiThread(new Runnable(){
                public void run(){
                    listener.onError("Formatul raspunsului este eronat (101)");
                }
            });
            Log.d("nF-fuel-Debug", "page: " + page);
        }
    }

    /**
     * All three callbacks arrive on the UI thread; onCapcha's flag is true only with a non-null
     * Bitmap, and onError carries a display message.
     */
    public interface RequestComplete {
        void onSuccessResponse(String civ, Date exprDate, Date lastCheckDate);
        void onError(String errorType);
        void onCapcha(boolean succes, Bitmap bmp);
    }
}
