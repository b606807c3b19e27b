/*
 * Robolectric tests of the vignette and inspection check tabs. Each manager's HTTP client is
 * swapped through reflection so its requests land on a MockWebServer whose dispatcher plays the
 * remote service. A test points the manager at the server, opens the tab in ManagerActivity and
 * waits for the captcha image, then walks through the validation toasts and the answer.
 * pointAtServer runs before openTab, so the captcha the tab shows already comes from the server,
 * and the server is shut down after each test.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import nisi.ro.android.auto.rovinieta.classes.ItpManager;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.RovinetaManager;
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper;
import nisi.ro.android.auto.rovinieta.ui.ManagerActivity;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Vignette check and ITP check. The services answer from a local server: the managers'
 * own clients are rebuilt with an interceptor that only points scheme, host and port at it.
 */
public class ChecksTest extends AppTestCase {

    /**
     * One server per test instance, since JUnit creates a new instance for each test method.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The activity most recently opened by openTab, used for strings, toasts and started intents.
     */
    private ManagerActivity activity;
    /**
     * The vignette end time the server returns as dataStop; the stored reminder must keep this
     * exact value.
     */
    static final long VIGNETTE_END = 1_811_000_000_000L;

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * A 60 by 20 PNG, served as the captcha so the image view gets a drawable to wait on.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static MockResponse image() {
        return new MockResponse().setBody(new Buffer().write(png())).setHeader("Content-Type", "image/png");
    }

    /**
     * Starts the server, so this runs at most once per test. The private "client" field is
     * replaced by a copy built from the existing client plus an interceptor, so the client's other
     * settings carry over, and each request keeps the path and query it was built with.
     */
    private void pointAtServer(Object manager, Dispatcher dispatcher) throws Exception {
        server.setDispatcher(dispatcher);
        server.start();
        Field field = manager.getClass().getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(manager);
        field.set(manager, client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build())
                .build())).build());
    }

    /**
     * Builds a new ManagerActivity on each call, replacing the activity field, and selects the
     * bottom navigation item. The fragment then in the container is the opened tab.
     */
    private Fragment openTab(int tab) {
        activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tab);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Looks the field up on the object's own class only, so an inherited field is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void type(Fragment fragment, int id, String value) {
        ((EditText) fragment.getView().findViewById(id)).setText(value);
    }

    /** The answer dialog of a check screen, once it shows. */
    private static AlertDialog answer(Fragment fragment) throws Exception {
        // Polls until the fragment's private alertDialog exists and is showing, because the answer
        // comes after a network round trip. Reflection exceptions are wrapped as unchecked so the
        // lambda can rethrow them.
        waitFor(() -> {
            try {
                Object dialog = field(fragment, "alertDialog");
                return dialog != null && ((android.app.Dialog) dialog).isShowing();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        AlertDialog dialog = (AlertDialog) field(fragment, "alertDialog");
        return dialog;
    }

    /**
     * Reads the text of the dialog's standard message view.
     */
    private static String message(android.app.Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void vignetteCheckValidatesAsksAndStoresTheAnswer() throws Exception {
        long car = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        addCar("Ford", "Focus", "CJ01XYZ", "WF0987654", "B654321");
        pointAtServer(RovinetaManager.getInstance(), new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Checks run in this order: the captcha image, the known plate with one record,
                // the second plate with none, and then a failure reply for anything else. The
                // dialog shows that failure message verbatim.
                String path = request.getPath();
                if (path.contains("generateCaptchaImage")) {
                    return image();
                }
                if (path.contains("plateNo=B123ABC")) {
                    return new MockResponse().setBody("{\"success\": true, \"total\": 1, \"data\": [{\"dataStop\": "
                            + VIGNETTE_END + ", \"categorieVehicol\": {\"descriere\": \"A - autoturisme\"}}]}");
                }
                if (path.contains("plateNo=CJ01XYZ")) {
                    return new MockResponse().setBody("{\"success\": true, \"total\": 0, \"data\": []}");
                }
                return new MockResponse().setBody("{\"success\": false, \"message\": \"Codul captcha nu este valid\"}");
            }
        });
        Fragment fragment = openTab(R.id.navigation_vignette);
        ImageView captcha = fragment.getView().findViewById(R.id.imageViewCar);
        // The captcha is fetched in the background, so the test waits for its drawable.
        waitFor(() -> captcha.getDrawable() != null);

        // The plate field offers every stored car on touch, even while empty.
        EditText plate = fragment.getView().findViewById(R.id.select_auto);
        // A touch-down at (1,1) on the empty plate field opens the suggestions with both stored
        // cars.
        plate.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertEquals(2, ((android.widget.AutoCompleteTextView) plate).getAdapter().getCount());
        // Picking the one car that "CJ" leaves fills that car's chassis series.
        ((android.widget.Filterable) ((android.widget.AutoCompleteTextView) plate).getAdapter()).getFilter().filter("CJ");
        waitFor(() -> ((android.widget.AutoCompleteTextView) plate).getAdapter().getCount() == 1);
        ((android.widget.AutoCompleteTextView) plate).getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("WF0987654", ((EditText) fragment.getView().findViewById(R.id.serie_sasiu)).getText().toString());
        type(fragment, R.id.select_auto, "");
        type(fragment, R.id.serie_sasiu, "");

        View check = fragment.getView().findViewById(R.id.btn_checkVignette);
        // Validation runs in order: an empty plate fails first, then a missing captcha, then a
        // chassis series that is too short, here "UU1".
        check.performClick();
        assertEquals(activity.getString(R.string.toast_car_plate), ShadowToast.getTextOfLatestToast());
        type(fragment, R.id.select_auto, "B-123 ABC");
        // The plate field drops the dash and the space, so "B-123 ABC" becomes "B123ABC".
        assertEquals("B123ABC", plate.getText().toString());
        check.performClick();
        assertEquals(activity.getString(R.string.toast_no_capcha), ShadowToast.getTextOfLatestToast());
        type(fragment, R.id.capcha, "x7k2");
        type(fragment, R.id.serie_sasiu, "UU1");
        check.performClick();
        assertEquals(activity.getString(R.string.toast_serie_sasiu), ShadowToast.getTextOfLatestToast());

        type(fragment, R.id.serie_sasiu, "UU1234567");
        check.performClick();
        // The one-record reply is shown as a valid answer with the plate and the end date
        // formatted by the fragment's own method.
        AlertDialog valid = answer(fragment);
        assertEquals(String.format(activity.getString(R.string.valability_ok_text), "B123ABC",
                ((nisi.ro.android.auto.rovinieta.ui.fragments.CheckVignetteFragment) fragment).formatExpirationDate(new java.util.Date(VIGNETTE_END))),
                message(valid));
        // The positive button starts the calendar insert. The negative one, pressed afterwards on
        // the same dialog, stores a vignette reminder for the matching car with the reply's end
        // time.
        valid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent calendar = nextStarted(activity);
        assertEquals("Expiră rovinieta pentru B123ABC", calendar.getStringExtra(CalendarContract.Events.TITLE));
        valid.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        List<Reminder> reminders = ReminderHelper.getReminders(App.getDbInstance(), car);
        assertEquals(1, reminders.size());
        assertEquals(Reminder.TYPE_ROVINIETA, reminders.get(0).getReminderType());
        assertEquals(VIGNETTE_END, reminders.get(0).getEndDate());

        type(fragment, R.id.select_auto, "CJ01XYZ");
        type(fragment, R.id.capcha, "x7k2");
        check.performClick();
        AlertDialog notValid = answer(fragment);
        // An empty reply with total 0 produces the not-valid text for that plate.
        assertEquals(String.format(activity.getString(R.string.valability_not_ok_text), "CJ01XYZ"), message(notValid));
        notValid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        type(fragment, R.id.select_auto, "B999ZZZ");
        type(fragment, R.id.capcha, "x7k2");
        check.performClick();
        // For a plate the server does not know, the server's failure message is shown as it came.
        assertEquals("Codul captcha nu este valid", message(answer(fragment)));
    }

    @Test
    public void itpCheckScrapesTheCaptchaFieldAndShowsTheAnswer() throws Exception {
        addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        // The captcha input's name, cod_x9, appears only in this form page, and the dispatcher
        // recognises a real post only by that name, so the client has to read it from the page.
        String form = "<form><input class=\"inp\" type=\"text\" name=\"cod_x9\" size=\"11\" maxlength=\"4\" "
                + "onmouseover=\"return overlib('cod');\" onmouseout=\"return nd();\"></form>";
        pointAtServer(ItpManager.getInstance(), new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/rarpol/images")) {
                    return image();
                }
                // The body is read before the method check and is empty for a GET. Any request
                // that is not a POST gets the form page and a session cookie.
                String body = request.getBody().readUtf8();
                if (!request.getMethod().equals("POST")) {
                    return new MockResponse().setBody(form).addHeader("Set-Cookie", "ASPSESSIONID=s3ss10n; Path=/");
                }
                // Posts are told apart by their body. The code "gres" gets the wrong-code page, a
                // post without cod_x9 gets an unrecognised page, and any other gets a result with
                // HTML entities and a 15-Jun-2027 date.
                if (body.contains("cod_x9=gres")) {
                    return new MockResponse().setBody("<p>Codul de verificare a fost copiat incorect</p>");
                }
                if (!body.contains("cod_x9=")) {
                    return new MockResponse().setBody("<p>?</p>");
                }
                return new MockResponse().setBody("<p>Vehicul g&#259;sit</p><span>Acesta este rezultatul obtinut ast&#259;zi 17-12-2026 ora 10:00</span><br><br>"
                        + "Vehiculul cu seria CIV <b>A-123456</b> este &#238;n eviden&#355;a R.A.R. &#351;i figureaz&#259; cu I.T.P. valabil&#259; p&#226;n&#259; la <b>15-Jun-2027</b>");
            }
        });
        Fragment fragment = openTab(R.id.navigation_itp);
        ImageView captcha = fragment.getView().findViewById(R.id.imageViewCar);
        waitFor(() -> captcha.getDrawable() != null);
        // While online, the ad container holds one child view.
        assertEquals(1, ((ViewGroup) fragment.getView().findViewById(R.id.adView)).getChildCount());

        View check = fragment.getView().findViewById(R.id.btn_checkItp);
        check.performClick();
        assertEquals(activity.getString(R.string.field_civ_empty), ShadowToast.getTextOfLatestToast());
        // Typing "a1-23 456" leaves "a-123456": the letter, a dash, then the six digits with the
        // space dropped.
        type(fragment, R.id.edit_civ, "a1-23 456");
        assertEquals("a-123456", text(fragment.getView(), R.id.edit_civ));
        check.performClick();
        assertEquals(activity.getString(R.string.toast_no_capcha), ShadowToast.getTextOfLatestToast());

        type(fragment, R.id.capcha, "r7t2");
        check.performClick();
        // The answer here is an AppCompat AlertDialog, not the framework type that answer() casts
        // to, so the latest shown dialog is polled instead.
        waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing();
        });
        // The page's 15-Jun-2027 is shown as "15 Jun 2027", and the CIV is shown as the page wrote
        // it, A-123456.
        assertEquals(String.format(activity.getString(R.string.itp_ok_response), "A-123456", "15 Jun 2027"),
                message(org.robolectric.shadows.ShadowDialog.getLatestDialog()));
        RecordedRequest post = null;
        // Recorded requests come out in arrival order. The loop takes at most as many as were
        // recorded and stops at the first POST.
        for (int i = server.getRequestCount(); i > 0 && post == null; i--) {
            RecordedRequest r = server.takeRequest();
            if (r.getMethod().equals("POST")) {
                post = r;
            }
        }
        assertNotNull(post);
        // The form page's session cookie goes back with the post (OkHttp3CookieStore).
        assertEquals("ASPSESSIONID=s3ss10n", post.getHeader("Cookie"));

        type(fragment, R.id.capcha, "gres");
        check.performClick();
        // A wrong code ends in a toast only.
        waitFor(() -> "Cod verificare incorect!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checksOfflineShowTheNoInternetDialog() {
        // Offline, both tabs show a dialog tagged "dialog": the vignette tab's sits in its parent
        // fragment manager and the inspection tab's in its child manager. The inspection tab also
        // hides its ad container.
        goOffline();
        Fragment vignette = openTab(R.id.navigation_vignette);
        assertTrue(vignette.getParentFragmentManager().findFragmentByTag("dialog") != null);
        Fragment itp = openTab(R.id.navigation_itp);
        assertTrue(itp.getChildFragmentManager().findFragmentByTag("dialog") != null);
        assertEquals(View.GONE, itp.getView().findViewById(R.id.adView).getVisibility());
    }
}
