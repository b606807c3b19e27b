/*
 * Checks three secondary screens under Robolectric: the shop list inside ManagerActivity, the
 * preferences of SettingsActivity and the bundled page of HelpActivity. Each test launches its
 * screen and fires clicks or listeners directly. It then reads back what the activity started
 * through nextStarted, which the help test expects to be null when nothing was started.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nisi.ro.android.auto.rovinieta.ui.HelpActivity;
import nisi.ro.android.auto.rovinieta.ui.ManagerActivity;
import nisi.ro.android.auto.rovinieta.ui.SettingsActivity;

/** Shop, settings and help. */
public class ScreensTest extends AppTestCase {

    @Test
    public void shopListsTheConfiguredProductsToOpenAndShare() {
        ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_shop);
        idle();
        RecyclerView list = activity.findViewById(R.id.shopping_items);
        assertEquals(3, list.getAdapter().getItemCount());
        // A RecyclerView binds its view holders only during layout, so the list is measured and
        // laid out by hand; before that, findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        android.view.View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Asigurare RCA", text(second, R.id.entry_name));

        // Tapping the row opens the product link with ACTION_VIEW. The share button instead starts
        // a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the link in its text.
        second.performClick();
        Intent open = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://shop.example/cumpara/rca", open.getDataString());

        second.findViewById(R.id.btn_share).performClick();
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://shop.example/cumpara/rca"));
    }

    /**
     * Resolves colorPrimary from the activity's theme. With resolveRefs true, a colour reference
     * is followed, so data holds the colour value itself.
     */
    private static int primaryColor(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void settingsSwitchTheThemeAndSendFeedback() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), primaryColor(activity));
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);

        // The feedback click starts a chooser; the ACTION_SENDTO inside it carries the address as
        // the scheme-specific part of its data URI.
        Preference feedback = fragment.findPreference("btnFeedback");
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@feedback.example", mail.getData().getSchemeSpecificPart());

        ListPreference theme = (ListPreference) fragment.findPreference("app_theme");
        // As the list dialog does: the listener first, then the stored value.
        if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark")) {
            theme.setValue("dark");
        }
        // After idle, the controller returns the recreated activity, whose primary colour now
        // resolves to colorPrimaryDark.
        idle();
        SettingsActivity recreated = controller.get();
        assertEquals(ContextCompat.getColor(recreated, R.color.colorPrimaryDark), primaryColor(recreated));

        // The change leaves themeChanged set in the intent the first instance was started with.
        assertTrue(activity.getIntent().getBooleanExtra("themeChanged", false));

        // A recreated screen keeps its intent, flag included (Robolectric's recreate does not):
        // going up hands the flag back to the main screen.
        recreated = Robolectric.buildActivity(SettingsActivity.class, activity.getIntent()).setup().get();
        androidx.appcompat.widget.Toolbar toolbar = recreated.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which is where the up button sits. The
        // screen then sets RESULT_OK and returns themeChanged in its result intent.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(recreated).getResultCode());
        assertTrue(shadowOf(recreated).getResultIntent().getBooleanExtra("themeChanged", false));
    }

    @Test
    public void helpShowsTheBundledPageAndLeavesOnlyWhenOnline() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.helpWebView);
        assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());

        // An anchor inside the bundled page loads in the same WebView. An outside link is instead
        // handed to an activity, with the link as its data.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/help/index.html#rapoarte");
        assertEquals("file:///android_asset/help/index.html#rapoarte", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.cnadnr.ro/");
        Intent out = nextStarted(activity);
        assertEquals("https://www.cnadnr.ro/", out.getDataString());

        // Offline, the same link brings up an alert dialog and starts nothing.
        goOffline();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.cnadnr.ro/");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(null, nextStarted(activity));
    }
}
