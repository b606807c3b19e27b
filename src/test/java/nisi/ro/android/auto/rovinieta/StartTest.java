/*
 * Exercises the start of ManagerActivity and its push notifications under Robolectric. It covers
 * the first tab and the consent prompt, tab switching by the bottom navigation, by an event or by
 * an intent extra, and tabs hidden by remote config. It also covers the options menu and a
 * notification posted by FirebaseCloudService. launch starts the activity with an optional intent
 * and calls idle, and shown returns the fragment in the container, so each test asserts on the
 * screen left after its actions.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import nisi.ro.android.auto.rovinieta.classes.events.SwitchTab;
import nisi.ro.android.auto.rovinieta.services.FirebaseCloudService;
import nisi.ro.android.auto.rovinieta.ui.HelpActivity;
import nisi.ro.android.auto.rovinieta.ui.ManagerActivity;
import nisi.ro.android.auto.rovinieta.ui.SettingsActivity;
import nisi.ro.android.auto.rovinieta.ui.fragments.CarsListFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.CheckItpFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.CheckVignetteFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.ReportsFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.ShoppingAreaFragment;

/** Start and main screen, push notifications. */
public class StartTest extends AppTestCase {

    /**
     * A null intent gives the plain launcher start.
     */
    private ManagerActivity launch(Intent intent) {
        ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static Fragment shown(ManagerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Clicks a button of the most recent dialog, which must be an android.app.AlertDialog.
     */
    private static void answerConsent(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    @Test
    public void launcherShowsCarsTabAndAsksConsentOnce() throws Exception {
        ManagerActivity activity = launch(null);

        assertTrue(shown(activity) instanceof CarsListFragment);
        assertEquals("Overview", activity.getTitle().toString());
        List<String> log = new ArrayList<>();
        // The start is expected to log its subscriptions to the news and shopping topics under the
        // Firebase Messaging tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            log.add(item.msg);
        }
        assertTrue(log.contains("subscribed to /topics/news"));
        assertTrue(log.contains("subscribed to /topics/shopping"));

        // The screenshot of the first screen, for the README's start command.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // First start: the consent form; the non-personalised answer is kept.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // getBoolean falls back to true, so reading false proves the negative answer was written.
        answerConsent(android.app.AlertDialog.BUTTON_NEGATIVE);
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dataCollectionAllowed", true));

        // With the dialog record reset, getLatestDialog stays null only if the second launch shows
        // no dialog, which means consent is asked once.
        ShadowDialog.reset();
        launch(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tabsOpenTheirScreens() {
        goOffline();
        ManagerActivity activity = launch(null);
        // The two arrays pair up by index, each tab id with the fragment class it must bring up.
        // The loop ends on the cars tab, and the title reads Overview afterwards.
        int[] tabs = {R.id.navigation_vignette, R.id.navigation_itp, R.id.navigation_reports, R.id.navigation_shop, R.id.navigation_cars};
        Class<?>[] screens = {CheckVignetteFragment.class, CheckItpFragment.class, ReportsFragment.class, ShoppingAreaFragment.class, CarsListFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tabs[i]);
            idle();
            assertEquals(screens[i], shown(activity).getClass());
            assertNotNull(shown(activity).getView());
        }
        assertEquals("Overview", activity.getTitle().toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void tabsOfDisabledFeaturesAreHidden() throws Exception {
        // As a fetched config would activate it: the ITP and shop features switched off.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // The activated values sit in a private map of the config object, so the field is opened
        // by reflection. The entry is put in before launch builds the menu. The JSON names only
        // two features, yet the assertions expect both ITP and shop hidden while vignette and
        // reports stay visible.
        java.lang.reflect.Field activated = config.getClass().getDeclaredField("activated");
        activated.setAccessible(true);
        ((java.util.Map<String, String>) activated.get(config)).put("app_config",
                "{\"features\": [{\"id\": \"rovinieta\", \"enabled\": true}, {\"id\": \"itp\", \"enabled\": false}]}");
        android.view.Menu menu = ((com.google.android.material.bottomnavigation.BottomNavigationView) launch(null)
                .findViewById(R.id.navigation)).getMenu();
        assertTrue(menu.findItem(R.id.navigation_vignette).isVisible());
        assertFalse(menu.findItem(R.id.navigation_itp).isVisible());
        assertFalse(menu.findItem(R.id.navigation_shop).isVisible());
        assertTrue(menu.findItem(R.id.navigation_reports).isVisible());
    }

    @Test
    public void switchTabEventAndExtraOpenTheShop() {
        ManagerActivity activity = launch(null);
        // A SwitchTab posted on the default EventBus switches the running activity's tab. A fresh
        // launch with extra_tab set to shop opens there directly.
        EventBus.getDefault().post(new SwitchTab(R.id.navigation_shop));
        idle();
        assertTrue(shown(activity) instanceof ShoppingAreaFragment);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagerActivity.class).putExtra("extra_tab", "shop");
        assertTrue(shown(launch(intent)) instanceof ShoppingAreaFragment);
    }

    @Test
    public void optionsMenuOpensSettingsAndHelpAndThemeChangeRestarts() {
        ManagerActivity activity = launch(null);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings is started for a result under SettingsActivity.REQUEST_CODE, so a theme change
        // can come back to this screen; help is a plain start.
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        Intent settings = forResult.intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsActivity.REQUEST_CODE, forResult.requestCode);

        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Answering the settings request with RESULT_OK and themeChanged set makes the main screen
        // finish.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, new Intent().putExtra("themeChanged", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shoppingPushShowsNotificationThatOpensTheShop() {
        Context app = RuntimeEnvironment.getApplication();
        FirebaseCloudService service = Robolectric.buildService(FirebaseCloudService.class).create().get();
        // A message for a topic other than shopping posts no notification.
        service.onMessageReceived(new RemoteMessage("/topics/other", "me", null, "ignored", "1", "notification"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage("/topics/shopping", "me", null, "Reduceri la RCA", "2", "notification"));
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Reduceri la RCA", shadowOf(notification).getContentText().toString());
        // The test takes the last intent the content PendingIntent saved, expects it to target
        // ManagerActivity with extra_tab set to shop, and launching it brings up the shop.
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        Intent opened = pending.getSavedIntents()[pending.getSavedIntents().length - 1];
        assertEquals(ManagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("shop", opened.getStringExtra("extra_tab"));
        assertTrue(shown(launch(opened)) instanceof ShoppingAreaFragment);
    }
}
