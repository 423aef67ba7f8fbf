/*
 * Checks where StartActivity sends a launch. With no stored session or a rejected one, it opens
 * LoginActivity and clears stored tokens. With an accepted session, it opens MainWebViewActivity
 * carrying a signin_gender extra. A network failure or a server error shows an alert instead.
 * Branch links whose params carry a register_email open RegisterSecureActivity. Each test launches
 * through the Device helper and then polls with waitForTop, so a null result means the expected
 * screen never came up within WAIT.
 */
package cst.equatorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import cst.equatorial.activities.LoginActivity;
import cst.equatorial.activities.MainWebViewActivity;
import cst.equatorial.activities.RegisterSecureActivity;
import cst.equatorial.activities.StartActivity;
import cst.equatorial.helpers.UtilsPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.BranchLinkService;

public class StartActivityTest extends AppTest {
    private BranchLinkService links;

    @Before
    public void installLinks() {
        // A new BranchLinkService is installed before every test and replaces the Branch SDK's
        // network layer, so the SDK's install and open calls are answered only from links added in
        // the same test.
        links = BranchLinkService.install();
    }

    private StartActivity launch(Intent intent) {
        // setClass makes the intent explicit, so Robolectric builds StartActivity from it whatever
        // action or data the intent carries.
        intent.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        return device.launch(StartActivity.class, intent);
    }

    private StartActivity launch() {
        // This mirrors the home-screen launcher's MAIN/LAUNCHER intent, so the launch carries no
        // link data.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void noSessionOpensLoginAndClearsTokens() {
        // A push token is stored first so that the final assertion can show the no-session route
        // cleared it.
        UtilsPrefs.onSaveFirebaseTokenToPrefs("push-1");
        StartActivity start = launch();
        assertNotNull(device.waitForTop(LoginActivity.class, WAIT));
        assertTrue(start.isFinishing());
        assertEquals("", UtilsPrefs.onGetFirebaseTokenFromPrefs());
    }

    /** Launches with a stored session of an account of this gender; gives the main screen's flag. */
    private boolean genderFlagFor(String gender) {
        storeSession("ana@example.org", gender);
        launch();
        // getBooleanExtra defaults to false, so a missing extra reads the same as an explicit
        // false; the test for gender "0" cannot tell these two apart.
        return device.waitForTop(MainWebViewActivity.class, WAIT).getIntent().getBooleanExtra("signin_gender", false);
    }

    @Test
    public void acceptedSessionOpensMainWithGenderFlag() {
        assertTrue(genderFlagFor("2"));
    }

    @Test
    public void unknownGenderOpensMainWithoutFlag() {
        assertFalse(genderFlagFor("0"));
    }

    @Test
    public void rejectedSessionOpensLoginAndClearsToken() {
        // This token was never issued by a login, so the session check has to reject it.
        UtilsPrefs.onSaveAuthTokenToPrefs("not-a-session");
        launch();
        assertNotNull(device.waitForTop(LoginActivity.class, WAIT));
        assertEquals("", UtilsPrefs.onGetAuthTokenFromPrefs());
    }

    @Test
    public void networkDownOffersRetryThatChecksAgain() {
        storeSession("cy@example.org", "1");
        setOnline(false);
        launch();
        waitForAlert(R.string.loading_failed);
        // The connection comes back before the retry is pressed, so the repeated check can succeed
        // and reach the main screen.
        setOnline(true);
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(device.waitForTop(MainWebViewActivity.class, WAIT));
    }

    @Test
    public void serverErrorShowsErrorAlert() {
        storeSession("di@example.org", "1");
        server.failWith(500);
        StartActivity start = launch();
        waitForAlert(R.string.alert_error_null);
        // After the error the start screen stays on top behind the alert, with no hand-off to
        // another screen.
        assertEquals(start, device.top());
    }

    private void openRegistrationLink(String email) throws Exception {
        // BranchLinkService looks a link up by this exact string, so the same string must go to
        // both addLink and the launch intent.
        String link = "equatorial://open?link_click_id=9";
        // register_email is nested inside custom_object as a JSON string, not as a JSON object.
        links.addLink(link, new JSONObject().put("custom_object",
                new JSONObject().put("register_email", email).toString()));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void registrationLinkOpensRegisterWithItsEmailOnly() throws Exception {
        openRegistrationLink("new@example.org");
        RegisterSecureActivity register = device.waitForTop(RegisterSecureActivity.class, WAIT);
        EditText email = register.findViewById(R.id.edt_email);
        assertEquals("new@example.org", email.getText().toString());
        // The condition is never true, so this just runs the looper for the full 1000 ms, which
        // gives any later redirect away from the register screen time to show up.
        device.waitFor(() -> false, 1000);
        assertEquals(register, device.top());
    }

    @Test
    public void registrationLinkWithSessionLogsOutFirst() throws Exception {
        // storeSession returns the session token, which lets the test check afterwards that the
        // server ended that session.
        String token = storeSession("old@example.org", "1");
        openRegistrationLink("new@example.org");
        waitForAlert(R.string.alert_active_session);
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(device.waitForTop(RegisterSecureActivity.class, WAIT));
        assertFalse(server.hasSession(token));
        assertEquals("", UtilsPrefs.onGetAuthTokenFromPrefs());
    }

    @Test
    public void rejectedRegistrationLinkTakesNormalRoute() throws Exception {
        storeSession("old@example.org", "1");
        // The link's e-mail belongs to the already stored account, so registration is refused; the
        // app shows a toast and goes on to the main screen through the stored session.
        openRegistrationLink("old@example.org");
        assertNotNull(device.waitForTop(MainWebViewActivity.class, WAIT));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_error_wrong_data_register),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkWithoutRegistrationParamsTakesNormalRoute() throws Exception {
        String link = "equatorial://open?link_click_id=7";
        // These params have no custom_object and no session is stored, so the launch falls through
        // to login without showing any alert.
        links.addLink(link, new JSONObject().put("campaign", "spring"));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertNotNull(device.waitForTop(LoginActivity.class, WAIT));
        assertNull(alertText());
    }
}
