/*
 * Forwards the body of each incoming push notification to listeners inside the app:
 * onMessageReceived logs the sender, drops messages with no notification payload, and passes the
 * body to sendMessageToActivity, which wraps it in a local broadcast.
 */
package cst.equatorial.services.firebase;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cst.equatorial.helpers.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.showLogError(TAG, "From: " + remoteMessage.getFrom());
        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() == null) return;
        Utils.showLogError(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        String message= remoteMessage.getNotification().getBody();
        sendMessageToActivity(message);
    }

    private void sendMessageToActivity(String message) {
        Utils.showLogError("sender", "Broadcasting message");
        // Receivers must register for this exact action string and read the body under the extra
        // key below, since the broadcast is delivered only within this app.
        Intent intent = new Intent("fb_notification_broadcast");
        intent.putExtra("fb_notification_message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
