/*
 * Drives the two Firebase services directly, building each one with Robolectric and calling its
 * callback, then checks what the app shows or stores. An incoming message becomes an alert on the
 * screen in front, and blank or "null" bodies show nothing. A new push token is sent to the
 * account server only when a session is stored. It is kept on success and cleared from preferences
 * when the server turns the session down.
 */
package cst.equatorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import cst.equatorial.activities.LoginActivity;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.services.firebase.FirebaseIDService;
import cst.equatorial.services.firebase.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Device;

public class FirebaseTest extends AppTest {

    private static RemoteMessage message(String body) {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        if (body != null) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.body", body);
        }
        return new RemoteMessage(data);
    }

    /**
     * Runs one message through a freshly created service and lets the main looper settle. It
     * returns the alert text, or null when no alert opened.
     */
    private String receive(RemoteMessage message) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        device.idle();
        return alertText();
    }

    @Test
    public void pushMessageShowsAlertOnOpenScreen() {
        device.launch(LoginActivity.class, new Intent());
        assertEquals("Your demo ends tomorrow", receive(message("Your demo ends tomorrow")));
        Button gotIt = ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Got it", gotIt.getText().toString());
    }

    @Test
    public void emptyPushMessagesShowNothing() {
        device.launch(LoginActivity.class, new Intent());
        assertNull(receive(message(null)));
        assertNull(receive(message("  ")));
        assertNull(receive(message("null")));
    }

    private void newToken(String token) {
        Robolectric.buildService(FirebaseIDService.class).create().get().onNewToken(token);
    }

    @Test
    public void newPushTokenIsSentWithSessionAndKept() {
        String session = storeSession("eva@example.org", "1");
        newToken("push-7");
        device.waitFor(() -> "push-7".equals(UtilsPrefs.onGetFirebaseTokenFromPrefs()), WAIT);
        assertEquals("push-7", UtilsPrefs.onGetFirebaseTokenFromPrefs());
        // The server records the token, a space, then "android~" followed by the maker, the model
        // and the SDK level, joined by "~".
        assertEquals("push-7 android~" + Build.MANUFACTURER + "~" + Build.MODEL + "~" + Build.VERSION.SDK_INT,
                server.pushToken(session));
    }

    @Test
    public void refusedPushTokenIsRemovedAndNoSessionSendsNothing() {
        UtilsPrefs.onSaveFirebaseTokenToPrefs("push-old");
        newToken("push-8");
        // No condition marks that nothing happened, so the test waits a fixed second and then
        // checks that push-old was neither sent nor replaced.
        device.waitFor(() -> false, 1000);
        assertEquals("push-old", UtilsPrefs.onGetFirebaseTokenFromPrefs());

        UtilsPrefs.onSaveAuthTokenToPrefs("ended-session");
        newToken("push-9");
        device.waitFor(() -> UtilsPrefs.onGetFirebaseTokenFromPrefs().isEmpty(), WAIT);
        assertEquals("", UtilsPrefs.onGetFirebaseTokenFromPrefs());
    }
}
