/*
 * Exercises LoginActivity through its fragments, found by tag, by typing into their fields and
 * clicking their buttons against an account server seeded with one email account. Email sign-in,
 * demo sign-in, password recovery and the overlay stack are each checked for field errors, alert
 * texts, progress dialogs and the screen that follows. Helpers that click or read a fragment first
 * let the main looper run, so pending fragment transactions are committed before any lookup.
 */
package cst.equatorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import cst.equatorial.activities.LoginActivity;
import cst.equatorial.activities.MainWebViewActivity;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.views.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

public class LoginTest extends AppTest {
    /**
     * These are the fragment tags the activity is expected to use; a lookup by a tag that is not
     * shown returns null.
     */
    private static final String LOGIN = "TAG_FRAGMENT_LOGIN", DEMO = "TAG_FRAGMENT_DEMO",
            FORGOT = "TAG_FRAGMENT_FORGOT_PASS", REGISTER = "TAG_FRAGMENT_REGISTER";

    private LoginActivity login;

    @Before
    public void openLogin() {
        server.addAccount("eva@example.org", "right-pass", "eva", "1");
        login = device.launch(LoginActivity.class, new Intent());
    }

    /**
     * Idles first, so a fragment added or removed by the last click is already in or out of the
     * manager.
     */
    private Fragment fragment(String tag) {
        device.idle();
        return login.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private <T extends View> T view(String tag, int id) {
        return fragment(tag).requireView().findViewById(id);
    }

    private void type(String tag, int id, String text) {
        this.<EditText>view(tag, id).setText(text);
    }

    private void click(String tag, int id) {
        view(tag, id).performClick();
        device.idle();
    }

    private CharSequence error(String tag, int id) {
        return this.<EditText>view(tag, id).getError();
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Looks through every dialog shown so far, not just the current one, because the loading
     * dialog may already be dismissed when this runs.
     */
    private static boolean progressShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog);
    }

    private void signIn(String email, String password) {
        type(LOGIN, R.id.email, email);
        type(LOGIN, R.id.password, password);
        click(LOGIN, R.id.email_sign_in_button);
    }

    @Test
    public void emailLoginOpensMainWithGenderAndSavesToken() {
        signIn("eva@example.org", "right-pass");
        MainWebViewActivity main = device.waitForTop(MainWebViewActivity.class, WAIT);
        // The email account was seeded with gender "1", and the main screen must receive
        // signin_gender as true.
        assertTrue(main.getIntent().getBooleanExtra("signin_gender", false));
        assertTrue(server.hasSession(UtilsPrefs.onGetAuthTokenFromPrefs()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void emailLoginChecksPasswordThenEmail() {
        // The password is checked first: a three-letter password fails and the bad email gets no
        // error yet. Four letters pass, so the email checks then show, and no request or dialog is
        // made.
        signIn("bad", "abc");
        assertEquals(text(R.string.error_invalid_password), error(LOGIN, R.id.password).toString());
        assertNull(error(LOGIN, R.id.email));
        signIn("", "abcd");
        assertEquals(text(R.string.error_field_required), error(LOGIN, R.id.email).toString());
        signIn("not-an-email", "abcd");
        assertEquals(text(R.string.error_invalid_email), error(LOGIN, R.id.email).toString());
        assertNull(Device.dialog());
    }

    @Test
    public void emailLoginFailuresShowTheirAlerts() {
        signIn("eva@example.org", "wrong-pass");
        waitForAlert(R.string.alert_error_wrong_data);
        // A wrong password also empties the password field.
        assertEquals("", this.<EditText>view(LOGIN, R.id.password).getText().toString());

        // A 500 reply gives the alert_error_null alert instead of the wrong-data one.
        server.failWith(500);
        signIn("eva@example.org", "right-pass");
        waitForAlert(R.string.alert_error_null);

        // Offline, the loading-failed alert appears. Once back online, the password is typed again
        // and the alert's positive button retries, which reaches the main screen.
        setOnline(false);
        signIn("eva@example.org", "right-pass");
        waitForAlert(R.string.loading_failed);
        setOnline(true);
        type(LOGIN, R.id.password, "right-pass");
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(device.waitForTop(MainWebViewActivity.class, WAIT));
    }

    private void demo(String nickname, String email, String code) {
        click(LOGIN, R.id.demo_sign_in_button);
        type(DEMO, R.id.edt_nickname, nickname);
        type(DEMO, R.id.edt_email, email);
        type(DEMO, R.id.ecv_pass_code, code);
        click(DEMO, R.id.demo_sign_in_button);
    }

    @Test
    public void demoLoginConfirmsMailThenSignsInWithProgress() {
        server.addDemoCode("123456");
        click(LOGIN, R.id.demo_sign_in_button);
        type(DEMO, R.id.edt_nickname, "visitor");
        EditText code = view(DEMO, R.id.ecv_pass_code);
        // Digits are appended one at a time and no button is clicked, so the sixth digit alone
        // brings up the alert_use_mail prompt. Its positive button starts the request with a
        // progress dialog.
        for (char digit : "123456".toCharArray()) code.append(String.valueOf(digit));
        assertEquals(text(R.string.alert_use_mail), alertText());
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(progressShown());
        MainWebViewActivity main = device.waitForTop(MainWebViewActivity.class, WAIT);
        // The default here is true, so only an explicit false extra passes: a demo sign-in opens
        // the main screen with signin_gender set to false.
        assertEquals(false, main.getIntent().getBooleanExtra("signin_gender", true));
    }

    @Test
    public void demoLoginChecksItsFields() {
        // Each call repeats the whole demo flow. The checks run on the nickname first (empty, then
        // two letters), then on a five-digit code, then on the email format.
        demo("", "", "");
        assertEquals(text(R.string.error_field_required), error(DEMO, R.id.edt_nickname).toString());
        demo("ab", "", "");
        assertEquals(text(R.string.error_short_nickname), error(DEMO, R.id.edt_nickname).toString());
        demo("abc", "", "12345");
        assertEquals(text(R.string.alert_invalid_code), alertText());
        demo("abc", "not-an-email", "123456");
        assertEquals(text(R.string.error_invalid_email), error(DEMO, R.id.edt_email).toString());
    }

    @Test
    public void demoLoginFailuresShowTheirAlerts() {
        server.addDemoCode("123456");
        // Email is left empty, so the prompt's positive button sends the request. The nickname eva
        // is taken by the seeded account, and a code the server was not given is refused.
        demo("eva", "", "123456");
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        waitForAlert(R.string.alert_data_in_use);
        demo("newcomer", "", "999999");
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        waitForAlert(R.string.alert_invalid_code);
    }

    @Test
    public void forgotPasswordSendsMailAndCloses() {
        click(LOGIN, R.id.tv_forgot_password);
        click(FORGOT, R.id.send_button);
        assertEquals(text(R.string.error_field_required), error(FORGOT, R.id.edt_email).toString());
        type(FORGOT, R.id.edt_email, "eva@");
        click(FORGOT, R.id.send_button);
        assertEquals(text(R.string.error_invalid_email), error(FORGOT, R.id.edt_email).toString());

        type(FORGOT, R.id.edt_email, "nobody@example.org");
        click(FORGOT, R.id.send_button);
        // The server does not know this address, and the app shows that as the invalid-email
        // alert.
        waitForAlert(R.string.error_invalid_email);

        // Forgets the earlier dialogs, so progressShown sees only the dialog of the next request.
        ShadowDialog.reset();
        type(FORGOT, R.id.edt_email, "eva@example.org");
        click(FORGOT, R.id.send_button);
        assertTrue(progressShown());
        device.waitFor(() -> fragment(FORGOT) == null, WAIT);
        assertEquals(text(R.string.toast_mail_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlaysOpenOnceAndBackClosesThemInOrder() {
        // Each overlay button is pressed twice, and four fragments in all shows that the second
        // round added none.
        for (int i = 0; i < 2; i++) {
            click(LOGIN, R.id.tv_register);
            click(LOGIN, R.id.demo_sign_in_button);
            click(LOGIN, R.id.tv_forgot_password);
        }
        assertEquals(4, login.getSupportFragmentManager().getFragments().size());
        // Back removes the overlays in reverse order of opening; once only the login fragment is
        // left, back finishes the activity.
        for (String tag : new String[]{DEMO, FORGOT, REGISTER}) {
            login.onBackPressed();
            assertNull(tag, fragment(tag));
        }
        assertNotNull(fragment(LOGIN));
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void recreatedScreenShowsOneLoginThatStillOpensOverlays() {
        // Recreation restores the fragments, and a count of one shows that no second login
        // fragment was added over the restored one.
        login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().recreate().get();
        device.idle();
        assertEquals(1, login.getSupportFragmentManager().getFragments().size());
        click(LOGIN, R.id.tv_register);
        assertNotNull(fragment(REGISTER));
    }
}
