/*
 * Hosts the app's preference screen under a toolbar with a back arrow. Changing the theme
 * preference sets a "themeChanged" flag on the activity's own intent and recreates the activity,
 * so the new theme shows at once. The flag outlives the recreate because the recreated activity
 * keeps the same intent. The toolbar arrow copies the flag into a RESULT_OK result, so the caller
 * can tell whether the theme changed. A feedback preference opens an email chooser.
 */
package nisi.ro.android.auto.rovinieta.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.ThemeChanger;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code for callers that start this screen for a result; nothing in this class reads
     * it.
     */
    public static final int REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeChanger.getInstance(App.getInstance().sharedPrefs).activitySetTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    // The extra is present only if the theme changed during this visit; otherwise
                    // the result carries no flag.
                    if (getIntent().hasExtra("themeChanged")) {
                        data.putExtra("themeChanged", getIntent().getBooleanExtra("themeChanged", false));
                    }
                    setResult(RESULT_OK, data);
                    // The result is set only through the toolbar arrow; the system back button
                    // does not run this listener.
                    onBackPressed();
                }
            });
        }

        // The fragment is added only on first creation; after recreate() the fragment manager
        // restores the existing one, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            SettingsPreferenceFragment fragment = new SettingsPreferenceFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
        // With readAgain false, defaults from the XML are written only if they have not been
        // applied before, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_settings, false);
    }

    public static class SettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);

            ListPreference appTheme = (ListPreference) findPreference("app_theme");
            appTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Stored on the activity's intent rather than a field, because recreate()
                    // discards fields but reuses the same intent.
                    getActivity().getIntent().putExtra("themeChanged", true);
                    Activity a = getActivity();
                    if (a != null) {
                        a.recreate();
                    }
                    // Returning true lets the preference store the newly chosen theme value.
                    return true;
                }
            });

            Preference sendFeedback = findPreference("btnFeedback");
            sendFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.fromParts("mailto", "contact@feedback.example", null);
                    // ACTION_SENDTO with a mailto URI offers only apps that handle email.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.send_feedback_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback_title)));
                    return true;
                }
            });

        }
    }
}
