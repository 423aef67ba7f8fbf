/*
 * Fills the registration form in two hosts: RegisterSecureActivity opened with a register_email
 * extra, and the register overlay of LoginActivity. Birth dates go through the date picker,
 * counted in whole years back from the first of the current month. A created account from the link
 * opens LoginActivity with a toast, while from the overlay it closes the overlay and keeps the
 * login screen. Field errors, the under-18 rule and the server's refusal of a registered email
 * each keep the form open.
 */
package cst.equatorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cst.equatorial.activities.LoginActivity;
import cst.equatorial.activities.RegisterSecureActivity;
import cst.equatorial.activities.BaseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class RegisterTest extends AppTest {
    /**
     * Order matters: fill and everyFieldIsCheckedAtOnce set the first five by index, and the birth
     * date, last, is set only through the picker.
     */
    private static final int[] FIELDS = {R.id.edt_first_name, R.id.edt_last_name, R.id.edt_nickname,
            R.id.edt_password, R.id.edt_email, R.id.edt_birth_date};

    private View form;

    private EditText field(int id) {
        return form.findViewById(id);
    }

    private void pickBirthDate(int yearsAgo) {
        field(R.id.edt_birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // This picks day 1 of the current month, yearsAgo years back. With 18 the age rule passes,
        // and with 17 it fails.
        picker.updateDate(date.get(Calendar.YEAR) - yearsAgo, date.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
    }

    private void fill(String email) {
        String[] values = {"Ana", "Silva", "anas", "long-password", email};
        for (int i = 0; i < values.length; i++) field(FIELDS[i]).setText(values[i]);
        pickBirthDate(30);
    }

    private void create() {
        form.findViewById(R.id.btn_create_account).performClick();
    }

    private RegisterSecureActivity openFromLink(String email) {
        RegisterSecureActivity activity = device.launch(RegisterSecureActivity.class,
                new Intent().putExtra("register_email", email));
        form = activity.findViewById(R.id.register_fragment_container);
        return activity;
    }

    @Test
    public void registrationFromLinkOpensLogin() {
        RegisterSecureActivity register = openFromLink("ana@example.org");
        // The email extra prefills the email field.
        assertEquals("ana@example.org", field(R.id.edt_email).getText().toString());
        fill("ana@example.org");
        create();
        assertNotNull(device.waitForTop(LoginActivity.class, WAIT));
        assertTrue(register.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_account_created),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationOverLoginClosesTheOverlay() {
        LoginActivity login = device.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.tv_register).performClick();
        device.idle();
        form = login.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_REGISTER").requireView();
        fill("bea@example.org");
        create();
        device.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_REGISTER") == null, WAIT);
        assertNull(login.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_REGISTER"));
        assertEquals(login, device.top());
    }

    @Test
    public void everyFieldIsCheckedAtOnce() {
        openFromLink(null);
        create();
        for (int id : FIELDS) assertNotNull(field(id).getError());

        // Each value breaks a rule: a digit in the first name, a doubled apostrophe in the last
        // name, a two-letter nickname, a five-letter password and an email with no domain. No date
        // is picked, so all six fields keep an error.
        String[] bad = {"Ann3", "O''Neil", "ab", "short", "ana@"};
        for (int i = 0; i < bad.length; i++) field(FIELDS[i]).setText(bad[i]);
        create();
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_field, "First name");
        assertEquals(invalid, field(R.id.edt_first_name).getError().toString());
        for (int id : FIELDS) assertNotNull(field(id).getError());
    }

    @Test
    public void birthDateUnder18IsRejected() {
        openFromLink("cy@example.org");
        pickBirthDate(17);
        // An age under 18 shows the alert and leaves the date field empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_account_age_validation), alertText());
        assertEquals("", field(R.id.edt_birth_date).getText().toString());
        pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        pickBirthDate(18);
        assertTrue(field(R.id.edt_birth_date).getText().length() > 0);
    }

    @Test
    public void registeredEmailShowsServerText() {
        server.addAccount("dan@example.org", "pass-word", "dan", "1");
        BaseActivity register = openFromLink("dan@example.org");
        fill("dan@example.org");
        create();
        device.waitFor(() -> alertText() != null, WAIT);
        // The alert carries the server's own message. The password is cleared, and the
        // registration screen stays on top.
        assertEquals("This e-mail address is already registered.", alertText());
        assertEquals("", field(R.id.edt_password).getText().toString());
        assertEquals(register, device.top());
    }
}
