package nisi.ro.android.auto.rovinieta.classes.firebase;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Cloud messaging setup: subscribes to the topics that FirebaseCloudService turns into
 * notifications.
 */
public class FirebaseCloud {

    public static final String TOPIC_NEWS = "news";
    public static final String TOPIC_SHOPPING = "shopping";

    public void init() {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_NEWS);
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_SHOPPING);
    }
}
