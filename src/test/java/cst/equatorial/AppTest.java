package cst.equatorial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;

import cst.equatorial.helpers.UtilsPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.branch.referral.Branch;

import java.io.IOException;
import java.lang.reflect.Method;

import stubs.AccountServer;
import stubs.Device;

/** Runs each test against a fresh account stand-in, on a device that is online. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final long WAIT = 10000;

    protected AccountServer server;
    protected final Device device = new Device();

    @Before
    public void startServer() throws IOException {
        server = AccountServer.start();
    }

    /** Ends the app's process: the libraries' singletons go with it. */
    @After
    public void stopServer() throws Exception {
        server.stop();
        FirebaseApp.clearInstancesForTest();
        Method shutDown = Branch.class.getDeclaredMethod("shutDown");
        shutDown.setAccessible(true);
        shutDown.invoke(null);
    }

    /** Network down: no connection, and no reply comes through. */
    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? manager.getActiveNetworkInfo() : null);
        server.failWith(online ? 0 : 503);
    }

    /** Seeds an account with this gender, signs it in and stores its session; gives the token. */
    protected String storeSession(String email, String gender) {
        server.addAccount(email, "secret-pass", email.substring(0, email.indexOf('@')), gender);
        String token = server.signIn(email);
        UtilsPrefs.onSaveAuthTokenToPrefs(token);
        return token;
    }

    /** The message of the alert showing now, or null. */
    protected String alertText() {
        Dialog dialog = Device.dialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected void waitForAlert(int messageId) {
        String text = RuntimeEnvironment.getApplication().getString(messageId);
        device.waitFor(() -> text.equals(alertText()), WAIT);
    }

    protected void pressAlertButton(int which) {
        ((AlertDialog) Device.dialog()).getButton(which).performClick();
        device.idle();
    }
}
