/*
 * Exercises the library's vignette and ITP lookup services against a MockWebServer, or against
 * HTML fed straight to the ITP parser. vignetteService and the ITP test's wrapped context point
 * each service's requests at the local server, and every listener callback becomes a string in
 * heard, which waitHeard polls because results arrive later. A full vignette lookup here runs
 * getCapcha, then setFormData, validateForm and postData, and the recorded requests are taken in
 * arrival order to check the posted form bodies.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import ro.tormerel.android.library.itp.Interfaces.ItpServiceState;
import ro.tormerel.android.library.itp.Itp;
import ro.tormerel.android.library.itp.ItpService;
import ro.tormerel.android.library.rovinieta.Interfaces.VignetteServiceState;
import ro.tormerel.android.library.rovinieta.Rovinieta;
import ro.tormerel.android.library.rovinieta.RovinietaService;

/** RovinietaService and ItpService, answering from a local server or made-up pages. */
public class LibraryServicesTest extends AppTestCase {

    /**
     * One server per test instance; the After method shuts it down even when a test fails.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Listener events in arrival order, as short strings the assertions compare against.
     */
    private final List<String> heard = new ArrayList<>();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Answers any path ending in .png with the image bytes from ChecksTest.png(), any POST with
     * answer and every other request with page, so one call serves the form page, its captcha and
     * the reply.
     */
    private void serve(String page, String answer) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith(".png")) {
                    return new MockResponse().setBody(new Buffer().write(ChecksTest.png()));
                }
                return new MockResponse().setBody(request.getMethod().equals("POST") ? answer : page);
            }
        });
        server.start();
    }

    /** The service as the app builds it, with its connections sent to the local server. */
    private RovinietaService vignetteService() {
        // Keeps the path and query of each requested URL but swaps scheme, host and port for the
        // local server, then lets the real method build the connection.
        RovinietaService service = new RovinietaService(RuntimeEnvironment.getApplication()) {
            @Override
            public HttpURLConnection getConnection(URL url, String method) throws IOException {
                return super.getConnection(new URL("http", server.getHostName(), server.getPort(), url.getFile()), method);
            }
        };
        // Each callback leaves a marker: down, the message text, valid plus the expiry date, or
        // captcha plus the image width; progress is ignored.
        service.setVignetteServiceStateListner(new VignetteServiceState() {
            public void serviceDown() { heard.add("down"); }
            public void showProgress(String message) { }
            public void showMessage(String message) { heard.add(message); }
            public void showVignette(Rovinieta vignette) { heard.add("valid " + vignette.getStringExpirationDate()); }
            public void showCapcha(Bitmap captcha) { heard.add("captcha " + captcha.getWidth()); }
        });
        return service;
    }

    private void waitHeard(int count) throws InterruptedException {
        // Blocks until at least count events have arrived, which the lookups need before heard is
        // read.
        waitFor(() -> heard.size() >= count);
    }

    @Test
    public void vignetteServiceReadsTheCaptchaAndTheAnswers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        serve("<form><img src=\"/images/captcha/k3j9.png\"></form>",
                "<p>Pentru vehiculul B123ABC exista rovinieta valabila pana la data <b>15-iun-2027</b></p>");
        RovinietaService service = vignetteService();
        // getCapcha fetches the form page, loads the PNG named by its img src, and reports the
        // decoded bitmap, 60 pixels wide here.
        service.getCapcha();
        waitHeard(1);
        assertEquals("captcha 60", heard.get(0));
        // The captcha id is the file name between captcha/ and .png in the stored URL, here k3j9,
        // and is posted back later.
        assertEquals("k3j9", service.getRovinieta().getCapchaUrl().replaceAll(".*captcha/(.*)\\.png", "$1"));

        // Arguments go as captcha answer, VIN, plate, matching which error each empty slot gives
        // in the next test.
        service.setFormData("x7k2", "UU1234567", "B123ABC");
        assertEquals(RovinietaService.FORM_OK, service.validateForm());
        service.postData();
        waitHeard(2);
        // The reply's date 15-iun-2027 is reported as 15-06-2027.
        assertEquals("valid 15-06-2027", heard.get(1));
        // The first two recorded requests are the page and image fetches; taking them leaves the
        // POST as the third.
        String form = server.takeRequest().getPath() + server.takeRequest().getPath();
        RecordedRequest post = server.takeRequest();
        // The body carries the captcha id, plate, VIN, answer and the submit field in this order,
        // with the brackets unencoded.
        assertEquals("capchaRov[id]=k3j9&numar=B123ABC&serie=UU1234567&capchaRov[input]=x7k2&verifica=Verifica",
                post.getBody().readUtf8());
        assertNotNull(form);

        server.shutdown();
        heard.clear();
        // A second server with two queued replies checks the message mapping: the wrong-code text
        // gives the wrong-code message, and the invalid-vignette text gives the not-valid message.
        MockWebServer second = new MockWebServer();
        try {
            second.enqueue(new MockResponse().setBody("<p>" + app.getString(R.string.txt_cod_incorect) + "</p>"));
            second.enqueue(new MockResponse().setBody("<p>" + app.getString(R.string.txt_rov_invalida) + "</p>"));
            second.start();
            RovinietaService again = new RovinietaService(app) {
                @Override
                public HttpURLConnection getConnection(URL url, String method) throws IOException {
                    // MockWebServer.url builds an address on this server for the same path and
                    // query.
                    return super.getConnection(second.url(url.getFile()).url(), method);
                }
            };
            again.setVignetteServiceStateListner(new VignetteServiceState() {
                public void serviceDown() { heard.add("down"); }
                public void showProgress(String message) { }
                public void showMessage(String message) { heard.add(message); }
                public void showVignette(Rovinieta vignette) { heard.add("valid"); }
                public void showCapcha(Bitmap captcha) { }
            });
            again.setFormData("x7k2", "UU1234567", "B123ABC");
            again.postData();
            // Waiting before the second post keeps the replies in queue order, so heard lines up
            // with the two enqueued bodies.
            waitHeard(1);
            again.postData();
            waitHeard(2);
            assertEquals(app.getString(R.string.message_cod_incorect), heard.get(0));
            assertEquals(app.getString(R.string.message_rov_nevalida), heard.get(1));
        } finally {
            second.shutdown();
        }
    }

    @Test
    public void vignetteServiceReportsAnOutageAndEmptyFields() throws Exception {
        // A page containing the service-unavailable text makes getCapcha report the service down
        // instead of a captcha.
        serve("<p>" + RuntimeEnvironment.getApplication().getString(R.string.serviciu_indisponibil) + "</p>", "");
        RovinietaService service = vignetteService();
        service.getCapcha();
        waitHeard(1);
        assertEquals("down", heard.get(0));

        // An all-empty form reports the captcha first; with a captcha given, an empty VIN and an
        // empty plate each get their own code.
        service.setFormData("", "", "");
        assertEquals(RovinietaService.EMPTY_CAPCHA, service.validateForm());
        service.setFormData("x7k2", "", "B1");
        assertEquals(RovinietaService.EMPTY_VIN_NR, service.validateForm());
        service.setFormData("x7k2", "UU1", "");
        assertEquals(RovinietaService.EMPTY_CARPLATE, service.validateForm());

        // A post that fails reports the service down.
        server.shutdown();
        service.setFormData("x7k2", "UU1", "B1");
        service.postData();
        waitHeard(2);
        assertEquals("down", heard.get(1));
    }

    /**
     * Wraps HTML as a UTF-8 stream, the form in which analysePage reads a reply.
     */
    private static ByteArrayInputStream page(String html) {
        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void itpServiceParsesEachKindOfAnswer() {
        Context app = RuntimeEnvironment.getApplication();
        ItpService service = new ItpService(app);

        // Each call parses one made-up reply into a fresh Itp and reads the flags it sets; the
        // wrong-code text clears the correct-captcha flag.
        Itp wrongCode = service.analysePage(new Itp("u"), page("<b>" + app.getString(R.string.rarom_txt_cod_incorect) + "</b>"));
        assertFalse(wrongCode.isCorrectCapcha());

        // A record reply written with HTML numeric character references is still recognised, and
        // its date 15-iun-2027 becomes 15-06-2027.
        Itp found = service.analysePage(new Itp("u"), page("Vehiculul este &#238;n eviden&#355;a R.A.R si are ITP valabil p&#226;n&#259; la <b>15-iun-2027</b>"));
        assertTrue(found.isCorrectCapcha());
        assertFalse(found.isIncorectCiv());
        assertEquals("15-06-2027", found.getStringExpirationDate());

        Itp wrongCiv = service.analysePage(new Itp("u"), page("<u>Seria de C.I.V. nu este corect\u0103</u>"));
        assertTrue(wrongCiv.isIncorectCiv());

        // A no-records reply is not taken as a wrong CIV and leaves the expiry at 0.
        Itp none = service.analysePage(new Itp("u"), page("\u00cen urma c\u0103utarii, nu s-au g\u0103sit \u00eenregistr\u0103ri"));
        assertFalse(none.isIncorectCiv());
        assertEquals(0, none.getExpiraLa());

        // As with the vignette form, the captcha is checked before the CIV; a CIV containing a
        // dash passes.
        service.setFormData("", "");
        assertEquals(ItpService.EMPTY_CAPCHA, service.validateForm());
        service.setFormData("r7t2", "");
        assertEquals(ItpService.EMPTY_CIV, service.validateForm());
        service.setFormData("r7t2", "A-123456");
        assertEquals(ItpService.FORM_OK, service.validateForm());
    }

    @Test
    public void itpServicePostsTheFormAndReportsTheRecordOrItsAbsence() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Two queued replies answer the two posts in order: a record dated 02-mar-2027, then a
        // body with none of the known texts.
        server.enqueue(new MockResponse().setBody("este &#238;n eviden&#355;a R.A.R valabil p&#226;n&#259; la <b>02-mar-2027</b>"));
        server.enqueue(new MockResponse().setBody("nimic"));
        server.start();
        // The form address is a string resource: this context answers it with the local server.
        Context local = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the form address is replaced; every other string id resolves
                        // through the base resources.
                        return id == R.string.rarom_service_url ? server.url("/rarpol.asp").toString() : super.getString(id);
                    }
                };
            }
        };
        ItpServiceState listener = new ItpServiceState() {
            public void showCapcha(Bitmap bmp) { }
            public void showMessage(String msg) { heard.add(msg); }
            public void showProgress(String msg) { }
            public void showVignette(Itp itp) { heard.add("valid " + itp.getStringExpirationDate()); }
            public void serviceDown() { heard.add("down"); }
        };
        // Two lookups through one service: the second reply's absence of a record is shown.
        ItpService service = new ItpService(local);
        service.setServiceStateListener(listener);
        service.setFormData("r7t2", "A-123456");
        for (int i = 0; i < 2; i++) {
            service.postData();
            // Waiting after each post keeps the second lookup from starting before the first reply
            // is reported.
            waitHeard(i + 1);
        }
        assertEquals("valid 02-03-2027", heard.get(0));
        // Only the first recorded request is read: the CIV and the captcha answer, in that order.
        assertEquals("serie_civ=A-123456&cod_verif=r7t2", server.takeRequest().getBody().readUtf8());
        // The reply with none of the known texts gives the no-record message rather than service
        // down.
        assertEquals(app.getString(R.string.rarom_message_no_record), heard.get(1));
    }
}
