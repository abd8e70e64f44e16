/*
 * Feeds data-only RemoteMessages to the Firebase messaging service and reads back, through
 * Robolectric's notification manager shadow, what it posted. Each check compares a notification's
 * title, text and the activity its content intent opens, which is LandingActivity in every case.
 */
package com.ixrozo.wtracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixrozo.wtracker.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            AppTestBase.context().getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Arguments alternate key and value, so an odd count would read past the array's end.
     */
    private void receive(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void assertNotification(int id, String title, String body) {
        // Looks the notification up by its id, so a later one posted with the same id replaces the
        // earlier.
        Notification n = notifications.getNotification(id);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LandingActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messagesBecomeNotifications() {
        // A message with a kind and an id gets a title and a sentence built from the name, posted
        // under that id.
        receive("kind", "online", "name", "Mum", "id", "7");
        assertNotification(7, "Online", "Mum is online.");
        receive("kind", "offline", "name", "Dad", "id", "8");
        assertNotification(8, "Offline", "Dad went offline.");
        receive("kind", "tracking_started", "name", "Kim", "id", "9");
        assertNotification(9, "Tracking started", "Tracking has started for Kim.");
        // Without a kind, or with one not handled by name like "promo", title and content are
        // shown as sent under id 12345; the second such message replaces the first, so five
        // messages leave four notifications.
        receive("title", "News", "content", "New offers are in");
        assertNotification(12345, "News", "New offers are in");
        receive("kind", "promo", "title", "Sale", "content", "Half price");
        assertNotification(12345, "Sale", "Half price");
        assertEquals(4, notifications.size());
    }
}
