/*
 * Base fragment that records whether the device is a tablet and can wire up an optional
 * notification card in a subclass's layout. Subclasses call onCreateView for the isTablet flag and
 * inflate their own view. initCardNotification finds the card view, loads the card's data for the
 * given type from the Firebase config, fills in its icon, title and text, and sets handlers for
 * dismissing and tapping it. The card view is kept in a field that showCardNotification also uses,
 * so initCardNotification must find the card before showCardNotification is called.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.CardNotification;
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseConfig;
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseManager;
import nisi.ro.android.auto.rovinieta.classes.helpers.DeviceHelper;

public class AppFragment extends Fragment implements IAppFragment {

    /**
     * Set in onCreateView; false until a subclass calls it.
     */
    protected boolean isTablet = false;
    private View notificationCardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses call this to get isTablet set. The base itself supplies no view.
        this.isTablet = DeviceHelper.isTablet(getActivity());
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    public void initCardNotification(View view, FirebaseConfig.NotificationCard notificationType) {
        notificationCardView = view.findViewById(R.id.card_view_notification);
        // A layout without the card leaves the field null and sets no handlers.
        if (notificationCardView == null) {
            return;
        }

        // A null card means the config has no data for this type, and the card view is hidden.
        final CardNotification card = FirebaseManager.getInstance().config.getNotificationCardData(notificationType);

        if (card != null) {
            ImageView image = view.findViewById(R.id.notification_image);
            TextView title = view.findViewById(R.id.notification_title);
            TextView content = view.findViewById(R.id.notification_text);
            ImageView dismiss = view.findViewById(R.id.close_notification);
            image.setImageResource(card.getIconResource());
            title.setText(card.getTitle());
            content.setText(card.getContent());

            // The dismiss button appears only when the card allows dismissal; tapping it hides the
            // card and stores the dismissal in shared prefs, which isVisible reads later.
            dismiss.setVisibility(card.showDismiss() ? View.VISIBLE : View.GONE);
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationCardView.setVisibility(View.GONE);
                    card.dismiss(App.getInstance().sharedPrefs);
                }
            });

            notificationCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("nF-fuel-Debug", "clicked notification: " + card.getTitle());

                    // A tap acts only if the card is dismissable or has an action; otherwise it
                    // does nothing. After running the action the card is hidden and marked
                    // dismissed, so it does not come back.
                    if (card.showDismiss() || card.hasAction()) {
                        card.handleAction(getActivity());
                        notificationCardView.setVisibility(View.GONE);
                        card.dismiss(App.getInstance().sharedPrefs);
                        Bundle bundleClickNotif = new Bundle();
                        bundleClickNotif.putString("id", card.getId());
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("card_notification_click", bundleClickNotif);
                    }
                }
            });

            // Whether to show is decided from shared prefs, such as an earlier dismissal; when not
            // visible the view keeps whatever visibility it already has.
            if (card.isVisible(App.getInstance().sharedPrefs)) {
                showCardNotification(true);
                Bundle bundle = new Bundle();
                bundle.putString("id", card.getId());
                // The show event is logged once for each initCardNotification call that shows the
                // card.
                FirebaseAnalytics.getInstance(getActivity()).logEvent("card_notification_show", bundle);
            }
        } else {
            showCardNotification(false);
        }
    }

    public void showCardNotification(boolean show) {
        if (show) {
            Log.d("nF-fuel-Debug", "Show notification");
            notificationCardView.setVisibility(View.VISIBLE);
        } else {
            Log.d("nF-fuel-Debug", "Hide notification");
            notificationCardView.setVisibility(View.GONE);
        }
    }

}
