/*
 * Receives Firebase Cloud Messaging messages and turns their data payload into local notifications
 * through Utils.createNotification. The "kind" value selects the title and body resources for
 * "online", "offline" and "tracking_started", with the payload's "name" formatted into the body
 * and "id" parsed as the notification id. Any other kind, or no kind, shows the payload's own
 * "title" and "content" under the fixed id 12345. A message with an empty data map only produces
 * log lines.
 */
package com.ixrozo.wtracker.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrozo.wtracker.R;
import com.ixrozo.wtracker.utils.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // get Data
            if(remoteMessage.getData().get("kind") != null) {
                // For the three known kinds "id" must be present and numeric: Integer.parseInt
                // throws NumberFormatException on null or non-numeric text, so such a message
                // leaves the handler before any notification is created.
                if (remoteMessage.getData().get("kind").equals("online")) {
                    // show notification for alert
                    Utils.createNotification(this, getString(R.string.notification_online_title), String.format(getString(R.string.notification_online_body), remoteMessage.getData().get("name")), Integer.parseInt(remoteMessage.getData().get("id")), null);

                } else if (remoteMessage.getData().get("kind").equals("offline")) {
                    // show notification for going offline
                    Utils.createNotification(this, getString(R.string.notification_offline_title), String.format(getString(R.string.notification_offline_body), remoteMessage.getData().get("name")), Integer.parseInt(remoteMessage.getData().get("id")), null);


                } else if (remoteMessage.getData().get("kind").equals("tracking_started")) {
                    // show notification for tracking started
                    Utils.createNotification(this, getString(R.string.notification_tracking_started_title), String.format(getString(R.string.notification_tracking_started), remoteMessage.getData().get("name")), Integer.parseInt(remoteMessage.getData().get("id")), null);


                } else {
                    // parse data and show notification
                    Utils.createNotification(this, remoteMessage.getData().get("title"), remoteMessage.getData().get("content"), 12345, null);
                }
            } else {
                // parse data and show notification
                Utils.createNotification(this, remoteMessage.getData().get("title"), remoteMessage.getData().get("content"), 12345, null);
            }

        }
    }


    private void sendNotification(String messageBody, int notificationId) {
    }


    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }
}
