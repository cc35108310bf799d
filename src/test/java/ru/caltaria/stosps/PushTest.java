/*
 * Checks push handling from message to screen. receive builds an FCM RemoteMessage from key and
 * value pairs and hands it to the messaging service directly, and pushIntent builds the intent a
 * tapped push would carry. The tests then look at the posted notification, the broadcast sent
 * within the app and the page each intent opens in MainActivity.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import ru.caltaria.stosps.FirebaseCloudMessaging.SpFirebaseMessagingService;

/** Push messages, and the intents that pushes bring. */
public class PushTest extends AppHost {

    /**
     * Arguments come in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException at
     * the last key.
     */
    private static void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(SpFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static Intent pushIntent(String... keysAndValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    @Test
    public void messagePushNotifiesBroadcastsAndTapOpensTheDialog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent fromPlayServices = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("ru.caltaria.stosps");
        // Exactly one receiver in the app's package must answer the action FCM messages arrive
        // with, so the manifest declares it.
        assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(fromPlayServices, 0).size());

        receive("eventType", "new_message", "connectedType", "user", "connectedId", "77", "title", "Анна", "body", "Привет!");

        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification tag joins eventType, connectedType and connectedId: new_message + user
        // + 77 gives "new_messageuser77", with id 0.
        Notification notification = shadowOf(notificationManager).getNotification("new_messageuser77", 0);
        assertEquals("Анна", shadowOf(notification).getContentTitle().toString());
        assertEquals("Привет!", shadowOf(notification).getContentText().toString());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the one this message sent; the later check confirms it is
        // addressed to the app's own package.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("new_message", broadcast.getAction());
        assertEquals("77", broadcast.getStringExtra("connectedId"));
        assertEquals("ru.caltaria.stosps", broadcast.getPackage());

        // A second push for another dialog arrives before the first notification is tapped.
        receive("eventType", "new_message", "connectedType", "user", "connectedId", "78", "title", "Олег", "body", "Здравствуйте");
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        // The first notification still opens dialog 77, so the later push did not replace its
        // intent, and from=push is appended.
        assertEquals(MainActivity.BASE_URL + "/dialog/77?from=push",
                shadowOf(controller.get().getActiveCatalogView().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void pushIntentsOpenDialogListOrLinkAndUnknownTypesTheHomePage() {
        receive("eventType", "new_message", "title", "Новое сообщение");
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without connectedType and connectedId the tag reads "new_messagenullnull", and the tap
        // opens the dialog list.
        Intent tap = shadowOf(shadowOf(notificationManager).getNotification("new_messagenullnull", 0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.BASE_URL + "/dialog?from=push",
                shadowOf(launch(tap).getActiveCatalogView().getWebView()).getLastLoadedUrl());

        // pushWithLink opens the URL given in eventData.
        MainActivity activity = launch(pushIntent("eventType", "pushWithLink", "eventData", MainActivity.BASE_URL + "/sale"));
        assertEquals(MainActivity.BASE_URL + "/sale", shadowOf(activity.getActiveCatalogView().getWebView()).getLastLoadedUrl());

        // An unknown event type falls back to the home page.
        assertEquals(MainActivity.BASE_URL, shadowOf(launch(pushIntent("eventType", "promo")).getActiveCatalogView().getWebView()).getLastLoadedUrl());

        receive("eventType", "promo", "title", "Акция");
        // The promo push posts nothing, so only the earlier message notification remains.
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }
}
