/*
 * Holds one in-app card message with an id, text, icon name, an optional action and a flag for
 * showing a dismiss control. Dismissal is stored in shared preferences under the id followed by
 * dismissed, and isVisible reads the same key, so both must use the same preferences. handleAction
 * either switches the app to its shop tab through an event bus event or opens the action as a URI
 * in another activity.
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.events.SwitchTab;

import org.greenrobot.eventbus.EventBus;

public class CardNotification {
    private String id;
    private String title;
    private String content;
    private String icon;
    private String action;
    private boolean dismiss;

    public CardNotification(String id, String title, String content, String icon, String action, int dismiss) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.icon = icon;
        this.action = action;
        // Only 1 enables the dismiss control; any other value disables it.
        this.dismiss = (dismiss == 1);
        // A null action becomes empty, so hasAction returns false for it.
        if (this.action == null) {
            this.action = "";
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIcon() {
        return icon;
    }

    public boolean showDismiss() {
        return dismiss;
    }

    public String getAction() {
        return action;
    }

    public void dismiss(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        // Example: a card with id promo1 is stored as promo1dismissed = true.
        editor.putBoolean(this.id + "dismissed", true);
        editor.apply();
    }


    public boolean isVisible(SharedPreferences sp) {
        // A card never dismissed has no stored key and is visible.
        if (!sp.contains(this.id + "dismissed")) {
            return true;
        }

        return !sp.getBoolean(this.id + "dismissed", false);
    }

    public int getIconResource() {
        // Names are matched exactly and case-sensitively; any other name falls back to the default
        // app icon.
        if (this.icon.equals("info")) {
            return R.drawable.ic_notification_info_blue;
        } else if (this.icon.equals("warning")) {
            return R.drawable.ic_notification_triangle;
        } else if (this.icon.equals("shopping_cart")) {
            return R.drawable.ic_notification_shopping_cart;
        } else if (this.icon.equals("virus_green")) {
            return R.drawable.vir_logo;
        }

        return R.drawable.ic_icon_simple;
    }

    public boolean hasAction() {
        if (action != null && !action.isEmpty()) {
            return true;
        }
        return false;
    }

    public void handleAction(Activity activity) {
        if (activity == null) {
            return;
        }
        if (hasAction()) {
            // This URI is matched ignoring case and handled inside the app by posting a SwitchTab
            // event for the shop navigation item; it is never sent to startActivity.
            if (action.equalsIgnoreCase("autorv://open/shopping")) {
                EventBus.getDefault().post(new SwitchTab(R.id.navigation_shop));
            } else {
                try {
                    Log.d("nF-fuel-Debug", "Open action: " + action);
                    // Any other action is parsed as a URI and sent as ACTION_VIEW; if no activity
                    // can handle it, the error is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.e("nF-fuel-Debug", "activity not fond to handle: " + anfe.getLocalizedMessage());
                }
            }
        } else {
            Log.d("nF-fuel-Debug", "empty action");
        }

    }
}
