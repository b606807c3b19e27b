/*
 * Checks a vehicle's vignette against a remote service. The user enters a plate number, with
 * suggestions taken from the stored cars, plus a chassis series and the text of a captcha image.
 * The check button hands these to the shared RovinetaManager. onResume registers the callbacks
 * that RovinetaManager uses to return a captcha image, a result or an error. Each request opens
 * the wait dialog held in pd, and each callback closes it. Results and errors appear in the single
 * dialog held in alertDialog, and a valid result can be saved as a reminder or added to the
 * calendar.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.CalendarContract;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.RovinetaManager;
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseConfig;
import nisi.ro.android.auto.rovinieta.classes.helpers.CarsHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper;
import nisi.ro.android.auto.rovinieta.classes.view.InstantAutoCompleteTextView;
import nisi.ro.android.auto.rovinieta.ui.fragments.adapters.AutovehiclesAutocompleteAdapter;
import nisi.ro.android.auto.rovinieta.ui.fragments.interfaces.OnRovinietaCheckAction;

public class CheckVignetteFragment extends AppFragment {
  /**
   * Shared instance returned by getInstance. It is created on the first call and never cleared in
   * this class, so the same fragment object is reused each time.
   */
  private static CheckVignetteFragment fragment = null;

  /**
   * Set in onResume and read by the callbacks and toasts, so those paths rely on onResume having
   * run first.
   */
  private Resources res;

  private EditText chassisSeries, captcha;
  private ImageView capchaImage;
  /**
   * Last result or error dialog. getAlertDialog dismisses it before creating a new one, so at most
   * one is kept.
   */
  private AlertDialog alertDialog;
  /**
   * Wait dialog shown while a captcha or a check is pending. closeProgressDialog sets it to null
   * only when it was showing.
   */
  private ProgressDialog pd;
  private InstantAutoCompleteTextView plateNumber;
  /**
   * Filled only by checkActionRequest. checkAction reads the text fields instead.
   */
  private String requestPlateNumber = null;
  private String requestChassisSeries = null;
  private String buyVignetteUrl = "https://shop.example/cumpara/rovinieta";
  private AutovehiclesAutocompleteAdapter carsAdapter;

  public static CheckVignetteFragment getInstance() {
    if (fragment == null) {
      fragment = new CheckVignetteFragment();
    }
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_check_vignette, null, false);

    plateNumber = view.findViewById(R.id.select_auto);
    plateNumber.setOnItemClickListener(new AutoSuggestionClickListener());
    // Strips every character except letters and digits as text changes, including text set by a
    // suggestion click.
    plateNumber.addTextChangedListener(textWatcher);
    plateNumber.clearFocus();
    // Touching the field opens the suggestion list even when it is empty. Returning false lets the
    // field handle the touch as usual, so focus and the cursor still work.
    plateNumber.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        plateNumber.showDropDown();
        return false;
      }
    });
    chassisSeries = view.findViewById(R.id.serie_sasiu);
    captcha = view.findViewById(R.id.capcha);
    capchaImage = view.findViewById(R.id.imageViewCar);
    View button = view.findViewById(R.id.btn_checkVignette);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The validation and the request both live in the listener, so the button goes through the
        // same checks as any other caller of checkAction.
        fragmentActionListener.checkAction();
      }
    });
    initCardNotification(view, FirebaseConfig.NotificationCard.VIGNETTE_SCREEN);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    res = getResources();
    // The manager is a shared singleton, so its activity and listener are replaced on each resume
    // and point at this fragment's views and dialogs.
    RovinetaManager.getInstance().setActivity(getActivity());
    RovinetaManager.getInstance().setListener(new RovinetaManager.RequestComplete() {

      @Override
      public void onCapcha(boolean isValid, Bitmap bmp) {
        // On failure the previous image stays, but the wait dialog is still closed so the screen
        // is not left blocked.
        if (isValid) {
          capchaImage.setImageBitmap(bmp);
        } else {
          Log.d("nF-fuel-Debug", "Captcha retrieve error");
        }
        closeProgressDialog();
      }

      // Inside this callback, plateNumber is the reply's String, which hides the view field of the
      // same name.
      @Override
      public void onSuccessResponse(
          boolean validity,
          final String plateNumber,
          String chassisNumber,
          String category,
          final Date expData,
          Date checkData) {
        closeProgressDialog();
        Log.d(
            "nF-fuel-Debug",
            "validity: "
                + validity
                + "\nplateNumber: "
                + plateNumber
                + "\nchassisNumber: "
                + chassisNumber
                + "\ncategory: "
                + category
                + "\nexpData: "
                + expData
                + "\ncheckData: "
                + checkData);

        // The reply can arrive after the user has left the screen. No dialog is built when there
        // is no activity or the activity is finishing.
        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
          final AlertDialog ad = getAlertDialog();
          String message = "";
          if (validity) {
            // On a valid vignette, OK stores the expiry as a vignette reminder for the car with
            // this plate. Nothing is stored when the reply has no plate.
            ad.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                res.getString(R.string.lbl_ok),
                new AlertDialog.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (plateNumber != null) {
                      // The car id is looked up by the plate in the reply. updateReminder then
                      // stores the expiry, in ms, as the reminder's end date.
                      long carId =
                          new CarsHelper(getActivity(), App.getDbInstance())
                              .getCarIdFromPlate(plateNumber);
                      Reminder reminder = new Reminder(carId);
                      reminder.setReminderType(Reminder.TYPE_ROVINIETA);
                      reminder.setEndDate(expData.getTime());
                      ReminderHelper.updateReminder(App.getDbInstance(), reminder);
                    }
                  }
                });

            ad.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.add_to_calendar_btn),
                new AlertDialog.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The event is placed near the end of the day that starts at expData. 86,360 s
                    // is 23 h 59 min 20 s and 86,399 s is 23 h 59 min 59 s, so the event lasts 39
                    // s and is marked as free time. Both products are ints and fit, the largest
                    // being 86,399,000.
                    Intent intent =
                        new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(
                                CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                expData.getTime() + 1_000 * 86_360)
                            .putExtra(
                                CalendarContract.EXTRA_EVENT_END_TIME,
                                expData.getTime() + 1_000 * 86_399)
                            .putExtra(
                                CalendarContract.Events.TITLE,
                                String.format(getString(R.string.rov_calendar_title), plateNumber))
                            .putExtra(
                                CalendarContract.Events.DESCRIPTION,
                                String.format(
                                    getString(R.string.rov_calendar_description), plateNumber))
                            .putExtra(
                                CalendarContract.Events.AVAILABILITY,
                                CalendarContract.Events.AVAILABILITY_FREE);
                    // Opens the calendar's insert screen with these fields filled in, where the
                    // user confirms the event.
                    startActivity(intent);
                  }
                });

            // The message takes the plate and the expiry formatted as day-month-year by
            // formatExpirationDate.
            message =
                String.format(
                    getString(R.string.valability_ok_text),
                    plateNumber,
                    formatExpirationDate(expData));
          } else {
            // An invalid vignette gets only an OK button, and nothing is stored.
            ad.setButton(
                AlertDialog.BUTTON_POSITIVE,
                res.getString(R.string.lbl_ok),
                new AlertDialog.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    ad.dismiss();
                  }
                });
            message = String.format(getString(R.string.valability_not_ok_text), plateNumber);
          }

          ad.setMessage(message);
          ad.setIcon(R.drawable.ic_icon_simple);
          ad.show();
          // A new captcha is requested after each result. This clears the typed captcha and shows
          // the wait dialog again after the result dialog.
          refreshCapcha();

          FragmentActivity fragmentActivity = getActivity();

          if (fragmentActivity != null) {
            // Marks the user as having checked a vignette and logs one event for each result
            // shown.
            FirebaseAnalytics.getInstance(fragmentActivity).setUserProperty("vignette_check", "1");
            FirebaseAnalytics.getInstance(fragmentActivity).logEvent("vignette_checked", new Bundle());
          }
        }
      }

      @Override
      public void onError(String message) {
        Log.d("nF-fuel-Debug", "error: " + message);
        // The typed captcha is cleared and a new image requested after every error, after
        // closeProgressDialog so the new wait dialog stays up until onCapcha.
        closeProgressDialog();
        refreshCapcha();

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
          // getAlertDialog closes any result dialog that is still open before this one is shown.
          AlertDialog ad = getAlertDialog();
          ad.setButton(
              AlertDialog.BUTTON_POSITIVE,
              res.getString(R.string.lbl_ok),
              new AlertDialog.OnClickListener() {
                // The empty handler still closes the dialog, because AlertDialog buttons dismiss
                // it after the click.
                @Override
                public void onClick(DialogInterface dialog, int which) {}
              });
          ad.setMessage(message);
          ad.setIcon(R.drawable.ic_icon_simple);
          ad.show();
        }
      }
    });
    // The suggestions are rebuilt on each resume, so they reflect the cars stored at that moment.
    refreshCarSpinner();
    // When offline, a dialog whose OK leaves the screen is shown instead of loading a captcha.
    if (!App.isOnline()) {
      NoInternetDialogFragment fragment = new NoInternetDialogFragment();
      fragment.show(getParentFragmentManager(), "dialog");
    } else {
      refreshCapcha();
    }
  }

  /**
   * Two-digit day, two-digit month and four-digit year, joined by dashes. For example, day 7 of
   * month 3 gives 07-03 followed by the year.
   */
  public String formatExpirationDate(Date date) {
    DateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    return format.format(date);
  }

  private void refreshCarSpinner() {
    List<Car> cars = Car.getOpsInstance().getCars();
    // Suggestions list plate numbers. AutoSuggestionClickListener reads the plate and chassis from
    // this same adapter by position.
    carsAdapter = new AutovehiclesAutocompleteAdapter(getActivity(), cars, AutovehiclesAutocompleteAdapter.Type.PLATE_NUMBER);
    plateNumber.setAdapter(carsAdapter);
  }

  private AlertDialog getAlertDialog() {
    if (alertDialog != null) {
      alertDialog.dismiss();
      alertDialog = null;
    }
    return alertDialog = new AlertDialog.Builder(getActivity()).create();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Both dialogs are dismissed but not nulled, so showProgressDialog reuses pd later and
    // getAlertDialog replaces alertDialog.
    if (alertDialog != null) {
      alertDialog.dismiss();
    }
    if (pd != null) {
      pd.dismiss();
    }
  }

  private void refreshCapcha() {
    // The typed text is cleared first because it belongs to the image being replaced. The new
    // image arrives in onCapcha, which closes the wait dialog.
    captcha.setText("");
    if (App.isOnline()) {
      showProgressDialog();
      RovinetaManager.getInstance().getCaptcha();
    } else {
      // When offline, only a toast is shown and the old image stays.
      Toast.makeText(getActivity(), res.getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
    }
  }

  private void showProgressDialog() {
    Activity activity = getActivity();

    if (activity != null) {
      // BadTokenException from show means the window cannot be attached. It is ignored, and no
      // wait dialog appears.
      try {
        if (!activity.isFinishing()) {
          // An existing dialog is dismissed and shown again rather than recreated, so only one
          // wait dialog exists.
          if (pd == null) {
            pd = new ProgressDialog(activity);
          } else {
            pd.dismiss();
          }
          pd.setMessage(getString(R.string.dialog_wait));
          pd.setIndeterminate(true);
          pd.show();
        }
      } catch (WindowManager.BadTokenException ignored) {
      }
    }
  }

  private void closeProgressDialog() {
    // A dialog that is not showing is left in pd and reused by showProgressDialog.
    if (pd != null && pd.isShowing()) {
      pd.dismiss();
      pd = null;
    }
  }

  // Keeps only letters and digits in the plate number field
  private TextWatcher textWatcher = new TextWatcher() {
    // Last filtered text. setText below fires onTextChanged again with that same text, which then
    // equals current and stops the loop.
    private String current = "";

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (!s.toString().equals(current)) {
        // For example, typing B-12 ABC yields B12ABC, and the cursor is then moved to its end.
        current = s.toString().replaceAll("[^a-zA-Z0-9]", "");
        plateNumber.setText(current);
        plateNumber.setSelection(current.length());
      }
    }
  };

  private class AutoSuggestionClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Both values come from the car at the clicked position. The plate then passes through the
      // text watcher.
      plateNumber.setText(carsAdapter.getItem(position).plateNumber);
      chassisSeries.setText(carsAdapter.getItem(position).serieSasiu);
    }
  }

  private OnRovinietaCheckAction fragmentActionListener = new OnRovinietaCheckAction() {
    @Override
    public void checkActionRequest (String plateNumber, String chassisSeries)
    {
      requestPlateNumber = plateNumber;
      requestChassisSeries = chassisSeries;
    }

    @Override
    public void checkAction() {
      // The checks run in this order and stop at the first failure, each showing its own toast.
      if (plateNumber.getText().toString().isEmpty()) {
        Toast.makeText(getActivity(), res.getString(R.string.toast_car_plate), Toast.LENGTH_LONG).show();
        return;
      }
      if (captcha.getText().toString().isEmpty()) {
        Toast.makeText(getActivity(), res.getString(R.string.toast_no_capcha), Toast.LENGTH_LONG).show();
        return;
      }
      String chassi = chassisSeries.getText().toString();
      // The chassis series must have 4 to 17 characters, so 3 or 18 characters are rejected.
      if (chassi.isEmpty() || chassi.length() < 4 || chassi.length() > 17) {
        Toast.makeText(getActivity(), res.getString(R.string.toast_serie_sasiu), Toast.LENGTH_LONG).show();
        return;
      }
      showProgressDialog();
      // The arguments go in the order captcha, chassis, plate. The reply comes back through the
      // listener set in onResume.
      RovinetaManager.getInstance().requestData(captcha.getText().toString(), chassisSeries.getText().toString(), plateNumber.getText().toString());
    }

    @Override
    public void refreshAction() {
      // Same as the fragment's own refresh: clears the typed captcha and loads a new image.
      refreshCapcha();
    }
  };

  /**
   * Shown from onResume when offline. Its message takes a fixed word as the format argument, and
   * OK calls the activity's onBackPressed to leave this screen.
   */
  public static class NoInternetDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder
          .setMessage(
              String.format(
                  getResources().getString(R.string.dialog_text_no_internet_connection),
                  "rovinietei"))
          .setPositiveButton(
              getResources().getString(R.string.lbl_ok),
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                  getActivity().onBackPressed();
                }
              });
      return builder.create();
    }
  }
}
