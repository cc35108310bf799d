/*
 * Turns Firebase data messages into notifications and in-app broadcasts. onMessageReceived reads
 * the eventType field and handles only the two known types, each with its own notification ID.
 * processNotification builds a PendingIntent to MainActivity that carries the connection extras.
 * It then posts the notification under a tag built from the event and connection fields, and sends
 * a broadcast whose action is the event type. Messages with no eventType, or with any other type,
 * are dropped without a notification or a broadcast.
 */
package ru.caltaria.stosps.FirebaseCloudMessaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.caltaria.stosps.MainActivity;
import ru.caltaria.stosps.R;

public class SpFirebaseMessagingService extends FirebaseMessagingService {

    //Firebase data
    public static final String ET_NEW_MESSAGE = "new_message";
    public static final String ET_PUSH_WITH_LINK = "pushWithLink";

    public static final String TITLE = "title";

    public static final String BODY = "body";
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_DATA = "eventData";

    public static final String CONNECTED_TYPE = "connectedType";
    public static final String CONNECTED_ID = "connectedId";

    //Notification data
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 0;
    public static final int PUSH_WITH_LINK_NOTIFICATION_ID = 1;

    public static final String CHANNEL_ID = "spNotification";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String eventType = data.get(EVENT_TYPE);
        if (eventType == null) {
            return;
        }

        switch (eventType) {
            case ET_NEW_MESSAGE:
                processNotification(NEW_MESSAGE_NOTIFICATION_ID, data);
                break;

            case ET_PUSH_WITH_LINK:
                processNotification(PUSH_WITH_LINK_NOTIFICATION_ID, data);
                break;
        }
    }

    private void processNotification(int notificationId, Map<String, String> data) {

        //Intent
        Intent nIntent = new Intent(this, MainActivity.class);
        String title = data.get(TITLE);
        String body = data.get(BODY);


        addNotificationExtrasToIntent(nIntent, data);
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one
        // over it, and NEW_TASK lets the activity start from this service's context.
        nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int piFlag;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            piFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // The notification's tag gives the request code, so each shown notification keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes the extras of the one it replaces.
        PendingIntent pIntent = PendingIntent.getActivity(this, buildTag(data).hashCode(), nIntent, piFlag);

        buildNotification(notificationId, data, pIntent, title, body);

        //Broadcast
        Intent broadCastIntent = new Intent(data.get(EVENT_TYPE));
        addNotificationExtrasToIntent(broadCastIntent, data);
        broadCastIntent.setPackage(getPackageName());
        this.getApplicationContext().sendBroadcast(broadCastIntent);
    }

    private void buildNotification(int notificationId, Map<String, String> data,
                                   PendingIntent pIntent, String title, String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.icon_push)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_100sp_app))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        String tag = buildTag(data);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag plus ID identify the notification, so a second message with the same event type and
        // connection fields replaces the one shown, while a different connection is shown
        // alongside it.
        notificationManager.notify(tag, notificationId, builder.build());
    }

    private String buildTag(Map<String, String> data) {
        // Concatenation turns a missing field into the text null. For example, eventType
        // new_message, connectedType a and connectedId 7 give new_messagea7, and with no
        // connectedId the result is new_messageanull. The fields are joined with no separator, so
        // different splits of the same characters give the same tag.
        return data.get(EVENT_TYPE) + data.get(CONNECTED_TYPE) + data.get(CONNECTED_ID);
    }

    private void addNotificationExtrasToIntent(Intent nIntent, Map<String, String> data) {
        // Every extra is put even when it is absent from the data, in which case the receiver
        // reads a null string.
        nIntent.putExtra(CONNECTED_TYPE, data.get(CONNECTED_TYPE));
        nIntent.putExtra(CONNECTED_ID, data.get(CONNECTED_ID));
        nIntent.putExtra(EVENT_TYPE, data.get(EVENT_TYPE));
        nIntent.putExtra(EVENT_DATA, data.get(EVENT_DATA));
    }
}
