package cst.equatorial.services.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

import cst.equatorial.helpers.Utils;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.requests.PostFirebaseTokenRequest;

/**
 * Receives FCM token callbacks; each new or refreshed token is forwarded to the account server.
 */
public class FirebaseIDService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseIDService";

    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);
        Utils.showLogError(TAG, "Refreshed token");
        sendRegistrationToServer(firebaseToken);
    }

    private void sendRegistrationToServer(String firebaseToken) {
        onRegisterToken(firebaseToken);
    }

    /**
     * Here we check if user is logged in. In case no we return immediately and wait until he logs in
     * to make request. Otherwise we do actually execute the reques
     *
     * @param fbToken token to send to server
     */
    private void onRegisterToken(final String fbToken) {
        // No token is stored here either, so the next token callback is the only chance to post
        // this token.
        if (UtilsPrefs.onGetAuthTokenFromPrefs().isEmpty()) return;
        // Shared prefs only hold a token the server confirmed. Success stores this token, and
        // failure clears any stored one, so a stale token never outlives a failed post.
        new PostFirebaseTokenRequest(new PostFirebaseTokenRequest.OnPostUserFirebaseTokenListener() {
            @Override
            public void onPostTokenSuccess() {
                // Successfully saved firebase token in account server, also save it in shared prefs
                UtilsPrefs.onSaveFirebaseTokenToPrefs(fbToken);
            }

            @Override
            public void onPostTokenFailed() {
                // Could not save firebase token in account server
                // If there is is a token saved in shared preferences for whatever reason, you are
                // supposed to clear it since its possible that
                // this failed request is due to different token than the one in shared preferences
                UtilsPrefs.onRemoveFirebaseTokenFromPrefs();
            }
        }).execute(fbToken);
    }
}
