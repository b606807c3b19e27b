/*
 * Posts a status-bar notification of one of two kinds, news or shopping. showNotification first
 * ensures the matching channel exists on Android O and later, then builds a tap intent, creates a
 * builder tied to that channel id, sets the message text and posts it. Each kind maps to a fixed
 * channel name and id through the two switch helpers. Every notification uses id 101, so a new one
 * replaces the one currently shown.
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.ui.ManagerActivity;

public class AppNotifications {

    private static final String NOTIFICATION_NEWS_CHANNEL = "Auto Rovinieta news";
    private static final String NOTIFICATION_NEWS_CHANNEL_ID = "nisi-auto-rovinieta-news";

    private static final String NOTIFICATION_SHOPPING_CHANNEL = "Promo informations";
    private static final String NOTIFICATION_SHOPPING_CHANNEL_ID = "nisi-auto-rovinieta-promo";

    public enum Type {
        NEWS,
        SHOPPING
    }

    public void showNotification(Context context, Type type, String message){

        NotificationManager nf = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the notification service is unavailable, nothing is posted and no error is raised.
        if (nf != null) {
            createNotificationChannel(nf, type);
            PendingIntent pi = createIntent(context, type);
            NotificationCompat.Builder notification = getNotification(context, pi, type);
            notification.setContentText(message);
            nf.notify(101, notification.build());
        }
    }

    private PendingIntent createIntent(Context context, Type type) {

        Intent pushNotificationIntent;

        switch (type) {
            case SHOPPING:
                pushNotificationIntent = new Intent(context, ManagerActivity.class);
                break;
            default:
                pushNotificationIntent = new Intent(context, ManagerActivity.class);
                break;
        }
        // Both kinds open ManagerActivity with extra_tab set to shop.
        pushNotificationIntent.putExtra("extra_tab", "shop");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adding the parent stack lets Back from the opened activity return through its declared
        // parents instead of leaving the app.
        stackBuilder.addNextIntentWithParentStack(pushNotificationIntent);
        // FLAG_UPDATE_CURRENT with request code 0 makes repeated calls reuse the same pending
        // intent and refresh its extras.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String getChannel(Type type) {
        switch (type) {
            case NEWS:
                return NOTIFICATION_NEWS_CHANNEL;
            case SHOPPING:
                return NOTIFICATION_SHOPPING_CHANNEL;
        }
        return "";
    }

    private String getChannelId(Type type) {
        switch (type) {
            case NEWS:
                return NOTIFICATION_NEWS_CHANNEL_ID;
            case SHOPPING:
                return NOTIFICATION_SHOPPING_CHANNEL_ID;
        }
        return "";
    }

    private void createNotificationChannel(NotificationManager notificationManager, Type type) {
        // Channels exist only from Android O on; older versions use the builder settings alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(getChannelId(type), getChannel(type), importance);
        channel.setDescription(getChannel(type));
        // Vibration is disabled and the sound cleared, so channels created here stay silent;
        // recreating an existing channel id keeps many of the user's prior settings.
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        long[] vibrationPattern = {0, 0, 0, 0, 0, 0, 0, 0};
        channel.setVibrationPattern(vibrationPattern);
        notificationManager.createNotificationChannel(channel);
    }

    private NotificationCompat.Builder getNotification(Context context, PendingIntent pi, Type type) {

        // The channel id passed here must match the one registered in createNotificationChannel,
        // or the notification will not appear on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(type));
        builder.setContentIntent(pi)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_icon_simple)
                .setSound(null)
                .setShowWhen(false);

        return builder;

    }

}
