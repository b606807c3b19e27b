/*
 * Lets the user enter a CIV value and captcha text, sends both to ItpManager and shows the
 * returned expiry date in a dialog. onResume binds the shared ItpManager to the current activity
 * and installs a listener whose callbacks show the captcha image, report a result or report an
 * error. Each result or error also requests a fresh captcha and closes the progress dialog opened
 * on submit. A TextWatcher reformats typed CIV text, and an autocomplete adapter suggests values
 * from the saved cars. Dialogs are dismissed in onPause, and when offline a dialog whose only
 * button goes back is shown.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.ItpManager;
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseConfig;
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseManager;
import nisi.ro.android.auto.rovinieta.classes.view.InstantAutoCompleteTextView;
import nisi.ro.android.auto.rovinieta.ui.fragments.adapters.AutovehiclesAutocompleteAdapter;

public class CheckItpFragment extends AppFragment {
    private static CheckItpFragment fragment = null;
    /**
     * Copied into the CIV field at the end of onResume whenever it is not null.
     */
    private String requestCiv = null;

    /**
     * Assigned in onResume, before refreshCapcha runs and before the button can be pressed,
     * because both read strings from it.
     */
    private Resources res;

    private EditText capcha;
    private InstantAutoCompleteTextView editCiv;
    private ImageView capchaImage;
    private ProgressDialog pd;

    private AlertDialog alertDialog;

    private AutovehiclesAutocompleteAdapter carsToCivAdapter;

    /**
     * Keeps the CIV field as one leading character, a dash and up to six more characters, after
     * dropping everything except ASCII letters and digits.
     */
    TextWatcher textWatcher = new TextWatcher() {
        private String current = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // setText below fires this watcher again, but the formatted text then equals current,
            // so the nested call does nothing.
            if (!s.toString().equals(current)) {
                String userInput = s.toString();
                String civText = "";
                userInput = userInput.replaceAll("[^a-zA-Z0-9]", "");

                int inputLength = userInput.length();
                // cp ends as input length plus min(length, 6): typing "a1b2c3d4e" (9 characters)
                // gives cp 15 and civText "a-1b2c3d" (8 characters), so the cursor is clamped to
                // 8, the end.
                int cp = inputLength;

                // Cursor position grows by one step per input character, at most six steps
                for (int i = 1; i <= inputLength && i < 7; i++) {
                    cp++;
                }
                if (userInput.length() >= 1) {
                    civText = userInput.substring(0, (userInput.length() >= 1) ? 1 : 0);
                    // Input characters past the seventh are dropped.
                    if (userInput.length() > 1)
                        civText += "-" + userInput.substring(1, (userInput.length() > 7 ) ? 7 : userInput.length());
                }

                current = civText;

                editCiv.setText(current);

                editCiv.setSelection(cp >= current.length() ? current.length() : cp);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public CheckItpFragment() {
    }

    public static CheckItpFragment getInstance() {
        if (fragment == null) {
            fragment = new CheckItpFragment();
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_itp, null, false);

        capcha = view.findViewById(R.id.capcha);
        capchaImage = view.findViewById(R.id.imageViewCar);
        editCiv = view.findViewById(R.id.edit_civ);

        editCiv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Choosing a suggestion writes that car's CIV, which then passes through
                // textWatcher and is reformatted.
                editCiv.setText(carsToCivAdapter.getItem(pos).getCiv());
            }
        });

        editCiv.addTextChangedListener(textWatcher);
        editCiv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editCiv.showDropDown();
                // Returning false lets the field still handle the touch normally after opening the
                // suggestions.
                return false;
            }
        });

        AdView mAdView = view.findViewById(R.id.adView);

        // The banner is requested only when online; otherwise its view is removed from the layout.
        if (App.isOnline()) {
            FirebaseManager firebaseManager = FirebaseManager.getInstance();
            firebaseManager.getBannerAd(getActivity(), mAdView, getString(R.string.ad_unit_id));
        } else {
            mAdView.setVisibility(View.GONE);
        }

        View buttonRequestItp = view.findViewById(R.id.btn_checkItp);

        buttonRequestItp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String capchaText = capcha.getText().toString();

                // An empty CIV is reported before an empty captcha, and either one stops the
                // request.
                if (editCiv.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.field_civ_empty), Toast.LENGTH_LONG).show();
                    return;
                }

                if (capchaText.isEmpty()) {
                    Toast.makeText(getActivity(), res.getString(R.string.toast_no_capcha), Toast.LENGTH_LONG).show();
                    return;
                }

                showProgressDialog();
                // The reply arrives through the listener set in onResume, which also closes the
                // progress dialog.
                ItpManager.getInstance().requestData(capcha.getText().toString(), editCiv.getText().toString());
            }
        });

        initCardNotification(view, FirebaseConfig.NotificationCard.ITP_SCREEN);

        return view;
    }

    private AlertDialog getAlertDialog() {

        // Only one alert is kept, so any previous one is dismissed before a new one is built.
        if (this.alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        FragmentActivity activity = getActivity();

        if (activity != null) {
            alertDialog = new AlertDialog.Builder(activity).create();
        }

        // Null when the fragment has no activity, which showRaromResponse checks.
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before refreshCapcha, whose offline branch reads it.
        this.res = getResources();

        // ItpManager is a shared instance, so each resume binds it to this activity and sets this
        // fragment's listener on it again.
        ItpManager.getInstance().setActivity(getActivity());

        ItpManager.getInstance().setListener(new ItpManager.RequestComplete() {
            @Override
            public void onCapcha(boolean success, Bitmap image) {
                if (success) {
                    capchaImage.setImageBitmap(image);
                } else {
                    Log.d("nF-fuel-Debug", "Captcha retrieve error");
                }
            }

            @Override
            public void onSuccessResponse(String civ, Date exprDate, Date queriedDate) {
                Log.d("nF-fuel-Debug", "success");
                // A new captcha is fetched after every reply, here and in onError, so the next
                // request uses a fresh one.
                refreshCapcha();
                closeProgressDialog();
                showRaromResponse(civ, exprDate, queriedDate);
            }

            @Override
            public void onError(String error) {
                Log.d("nF-fuel-Debug", "error: " + error);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                refreshCapcha();
                closeProgressDialog();
            }
        });

        // When offline, the no-internet dialog is shown instead of loading a captcha.
        if (!App.isOnline()) {
            Log.d("nF-fuel-Debug", "App is offline");
            DialogFragment dialog = new NoInternetDialogFragment();
            dialog.show(getChildFragmentManager(), "dialog");
        } else {
            refreshCapcha();
        }

        // get Cars
        List<Car> cars = Car.getOpsInstance().getCars();

        // Rebuilt on every resume from the current cars, so suggestions include cars added since
        // the last visit.
        carsToCivAdapter = new AutovehiclesAutocompleteAdapter(getActivity(), cars, AutovehiclesAutocompleteAdapter.Type.CIV);
        editCiv.setAdapter(carsToCivAdapter);

        if (requestCiv != null) {
            editCiv.setText(requestCiv);
        }
    }

    @Override
    public void onPause() {
        // The references are kept after dismissing, and getAlertDialog and showProgressDialog
        // replace or reuse them later.
        if (alertDialog != null) {
            this.alertDialog.dismiss();
        }

        if (pd != null) {
            pd.dismiss();
        }

        super.onPause();
    }

    private void refreshCapcha() {
        // The old captcha text is cleared even when offline, where only a toast follows.
        capcha.setText("");

        if (App.isOnline()) {
            ItpManager.getInstance().getCaptcha();
        } else {
            Toast.makeText(getActivity(), res.getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    private void showRaromResponse(String civ, Date exprDate, Date queriedDate) {
        AlertDialog dialog = getAlertDialog();

        if (dialog == null) {
            return;
        }

        // The button has no action of its own, so pressing it just closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing
            }
        });

        // Formats as a two-digit day, an abbreviated month name in the default locale and a
        // four-digit year.
        DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");

        // The itp_ok_response string receives the CIV and the formatted expiry date as its two
        // arguments.
        String message = String.format(getString(R.string.itp_ok_response), civ, outputFormat.format(exprDate));

        dialog.setMessage(message);
        dialog.setIcon(R.drawable.ic_icon_simple);
        dialog.show();

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            // Sets itp_check to "1" on the user and logs an itp_checked event after the dialog is
            // shown.
            mFirebaseAnalytics.setUserProperty("itp_check", "1");

            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("itp_checked", params);
        }
    }

    private void showProgressDialog() {
        Activity activity = getActivity();

        if (activity != null) {
            try {
                // No dialog is shown for a finishing activity, and a BadTokenException from show
                // is swallowed, so the request still runs without a progress dialog.
                if (!activity.isFinishing()) {
                    if (pd == null) {
                        pd = new ProgressDialog(activity);
                    } else {
                        // A dialog left from an earlier request is dismissed and the same instance
                        // is reused.
                        pd.dismiss();
                    }

                    pd.setMessage(getString(R.string.dialog_wait));
                    pd.setIndeterminate(true);
                    pd.show();
                }
            } catch (WindowManager.BadTokenException e) {

            }
        }
    }

    private void closeProgressDialog() {
        // pd is dropped only when it was showing; otherwise the instance stays for reuse.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Static nested class, so the framework can recreate this DialogFragment without an outer
     * instance.
     */
    public static class NoInternetDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(String.format(getResources().getString(R.string.dialog_text_no_internet_connection), "itp-ului"))
                    .setPositiveButton(getResources().getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Confirming leaves the screen through the activity's back handling.
                            getActivity().onBackPressed();
                        }
                    });

            return builder.create();
        }
    }
}
