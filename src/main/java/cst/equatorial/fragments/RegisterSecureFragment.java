/*
 * Shows the account registration form, checks its input and sends it to the server. The email is
 * filled in from the fragment arguments, and the birth date comes only from a date picker that
 * turns away anyone under 18. The create-account button and the superclass hook requestDataAction
 * both go through onAttemptRegister. That method validates the fields into a VRUser, shows
 * progress and starts a RegisterByEmailRequest that reports back to this fragment. The success and
 * failure callbacks hide the progress dialog, then notify the registration listener or show an
 * alert chosen by error code.
 */
package cst.equatorial.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cst.equatorial.R;
import cst.equatorial.helpers.Constants;
import cst.equatorial.interfaces.OnActivityAlert;
import cst.equatorial.interfaces.OnEmailRegistration;
import cst.equatorial.interfaces.OnHandleActivityFragments;
import cst.equatorial.models.VRUser;
import cst.equatorial.requests.RegisterByEmailRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RegisterSecureFragment extends CustomLogInFragment
        implements TextView.OnEditorActionListener,
        DatePickerDialog.OnDateSetListener,
        View.OnClickListener, RegisterByEmailRequest.OnRegisterByTokenListener {

    /**
     * Bound in onViewCreated; anything that touches them, such as resetInputErrors from onPause,
     * needs the view to exist first.
     */
    private EditText edt_first_name, edt_nickname,
            edt_password, edt_last_name, edt_birth_date, edt_email;
    /**
     * Set only by onDateSet once the age check passes, and null until then; the birth date text
     * field shows a formatted copy, but this Date is what validation reads and what goes into
     * VRUser.
     */
    private Date birthDate;
    /**
     * Assigned only through newInstance, not from the arguments Bundle, so a fragment the system
     * recreates with the no-argument constructor has it null; onRegisterByEmailSuccess checks for
     * that.
     */
    private OnEmailRegistration mEmailRegistrationListener;

    public static RegisterSecureFragment newInstance(OnEmailRegistration aEmailRegistrationListener) {
        RegisterSecureFragment mRegisterFragment = new RegisterSecureFragment();
        mRegisterFragment.mEmailRegistrationListener = aEmailRegistrationListener;
        return mRegisterFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each callback is assigned only when the host activity implements that interface; otherwise
     * this method leaves it untouched.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnActivityAlert) {
            mAlertCallback = (OnActivityAlert) context;
        }
        if (context instanceof OnHandleActivityFragments) {
            mHandleFragmentsCallback = (OnHandleActivityFragments) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    /**
     * The last-name field's editor action and a click on the birth date field both open the date
     * picker, so the birth date is never typed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edt_first_name = view.findViewById(R.id.edt_first_name);
        edt_nickname = view.findViewById(R.id.edt_nickname);
        edt_password = view.findViewById(R.id.edt_password);

        Button btn_create_account = view.findViewById(R.id.btn_create_account);
        btn_create_account.setOnClickListener(this);

        edt_last_name = view.findViewById(R.id.edt_last_name);
        edt_last_name.setOnEditorActionListener(this);

        edt_birth_date = view.findViewById(R.id.edt_birth_date);
        edt_birth_date.setOnClickListener(this);

        edt_email = view.findViewById(R.id.edt_email);
        edt_email.requestFocus();
        // Must run after edt_email is bound, because it writes the prefilled address into that
        // field.
        getEmailFromArguments();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears error markers so they are not still shown when the user comes back to the form.
        resetInputErrors();
    }

    /**
     * A missing Bundle or a missing ARG_ACTIVATION_EMAIL key only shows a toast and leaves the
     * email field as it was.
     */
    private void getEmailFromArguments() {
        Bundle mArguments = getArguments();
        if (mArguments == null) {
            Toast.makeText(getContext(),
                    getString(R.string.no_registration_email_found),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String mEmail = mArguments.getString(Constants.ARG_ACTIVATION_EMAIL);
        if (mEmail == null) {
            Toast.makeText(getContext(),
                    getString(R.string.no_registration_email_found),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        edt_email.setText(mEmail);
    }

    @Override
    public void requestDataAction() {
        onAttemptRegister();
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once, and
     * returns null if any fails or the fragment has no Context. Password and email are checked but
     * not put in VRUser; onAttemptRegister reads them again.
     */
    private VRUser isValidForm() {
        Context mContext = getContext();
        if (mContext == null) {
            return null;
        }
        VRUser mVRUser = null;
        boolean isValid = true;

        // Drops errors from the previous attempt so a corrected field does not keep its old error.
        resetInputErrors();

        String mFirstName = edt_first_name.getText().toString().trim();
        String mLastName = edt_last_name.getText().toString().trim();
        String mNickname = edt_nickname.getText().toString().trim();
        String mPassword = edt_password.getText().toString().trim();
        String mEmail = edt_email.getText().toString().trim();

        // The empty check comes first so each field shows a single error: "required" for blank
        // input, otherwise the format error.
        if (TextUtils.isEmpty(mFirstName)) {
            edt_first_name.setError(getString(R.string.error_field_required));
            isValid = false;
        } else if (!isNameValid(mFirstName)) {
            edt_first_name.setError(getString(
                            R.string.invalid_field,
                            getString(R.string.prompt_first_name)));
            isValid = false;
        }

        if (TextUtils.isEmpty(mLastName)) {
            edt_last_name.setError(getString(R.string.error_field_required));
            isValid = false;
        } else if (!isNameValid(mLastName)) {
            edt_last_name.setError(getString(
                    R.string.invalid_field,
                    getString(R.string.prompt_last_name)));
            isValid = false;
        }

        if (TextUtils.isEmpty(mNickname)) {
            edt_nickname.setError(getString(R.string.error_field_required));
            isValid = false;
        } else if (!isNicknameValid(mNickname)) {
            edt_nickname.setError(getString(R.string.error_short_nickname));
            isValid = false;
        }

        if (TextUtils.isEmpty(mPassword)) {
            edt_password.setError(getString(R.string.error_field_required));
            isValid = false;
        } else if (!isPasswordValid(mPassword, Constants.REGISTER_PASSWORD_SIZE)) {
            edt_password.setError(getString(
                    R.string.invalid_field,
                    getString(R.string.prompt_password)));
            isValid = false;
        }

        if (TextUtils.isEmpty(mEmail)) {
            edt_email.setError(getString(R.string.error_field_required));
            isValid = false;
        } else if (!isEmailValid(mEmail)) {
            edt_email.setError(getString(R.string.error_invalid_email));
            isValid = false;
        }

        // Only the picker sets birthDate, so this is the one check that does not read text from
        // its field.
        if (birthDate == null) {
            edt_birth_date.setError(getString(
                    R.string.invalid_field,
                    edt_birth_date.getHint()));
            isValid = false;
        }

        if (isValid) {
            mVRUser = new VRUser(mFirstName, mLastName, mNickname, birthDate);
        }

        return mVRUser;
    }

    /**
     * The trimmed password and email read here match what isValidForm checked; the progress dialog
     * shown before the request is hidden in both the success and the failure callback.
     */
    private void onAttemptRegister() {
        VRUser mVRUser = isValidForm();
        if (mVRUser == null) {
            return;
        }
        String mPassword = edt_password.getText().toString().trim();
        String mEmail = edt_email.getText().toString().trim();
        showProgressDialog();
        new RegisterByEmailRequest(this).execute(mVRUser, mEmail, mPassword);
    }

    // Birth Date methods
    private void showDatePicker() {
        // Opens the picker on today's date; the maximum is one second before now, so a future date
        // cannot be chosen.
        Context mContext = getContext();
        if (mContext == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog d = new DatePickerDialog(mContext,
                this, year, month, day);
        d.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        d.show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_NEXT is consumed (returning true), so focus does not move on by itself;
        // other actions return false and keep the default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            hideKeyboard();
            if (v.getId() == R.id.edt_last_name) {
                showDatePicker();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker and Calendar both count months from 0, so month is passed on unchanged; c
        // keeps the current time of day because only year, month and day are set.
        final Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth);

        // The cutoff is now minus 18 years. For a birth date exactly 18 years before today, c is
        // built a moment before this calendar, so the cutoff is not before c and the date is
        // accepted; one day later it would be rejected.
        Calendar mMinDateAge = new GregorianCalendar();
        mMinDateAge.add(Calendar.YEAR, -18); // 18 years is minimum age
        if (mMinDateAge.before(c)) {
            mAlertCallback.showAlert(
                    getString(R.string.alert_account_age_validation),
                    getString(R.string.alert_ok),
                    false);
            return;
        }

        // "MMM dd, yyyy" gives an abbreviated month name in the default locale; this text is for
        // display only.
        SimpleDateFormat mDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT_MDY);
        String mDate = mDateFormat.format(c.getTimeInMillis());
        edt_birth_date.setText(mDate);
        birthDate = c.getTime();
    }

    @Override
    public void onClick(View view) {
        // The fragment listens to two views; any other id is ignored.
        switch (view.getId()) {
            case R.id.btn_create_account:
                onAttemptRegister();
                break;
            case R.id.edt_birth_date:
                showDatePicker();
                break;
        }
    }

    /**
     * <p>
     * Register Interface Callback
     * </p>
     */
    @Override
    public void onRegisterByEmailSuccess() {
        // The progress dialog is hidden before anything else, even if no registration listener is
        // set.
        hideProgressDialog();
        Toast.makeText(getContext(),
                getString(R.string.alert_account_created),
                Toast.LENGTH_SHORT).show();

        if (mEmailRegistrationListener == null) {
            return;
        }
        mEmailRegistrationListener.onRegistrationSuccess();
    }

    @Override
    public void onRegisterByEmailFailed(String aCustomErrorCode) {
        // The password is cleared on every failure. A code equal to ERROR_NULL shows a two-button
        // alert that gets this fragment, ERROR_CODE_500 shows a generic error text, and any other
        // code is shown as the alert message itself; the code must be non-null for equals.
        hideProgressDialog();
        edt_password.setText("");
        if (mAlertCallback == null) {
            return;
        }
        if (aCustomErrorCode.equals(Constants.ERROR_NULL)) {
            mAlertCallback.showAlert(
                    getString(R.string.loading_failed),
                    getString(R.string.try_again),
                    getString(R.string.go_back),
                    this);
        } else if (aCustomErrorCode.equals(Constants.ERROR_CODE_500)) {
            mAlertCallback.showAlert(
                    getString(R.string.alert_error_null),
                    getString(R.string.alert_ok),
                    false);
        } else {
            mAlertCallback.showAlert(
                    aCustomErrorCode,
                    getString(R.string.alert_ok),
                    false);
        }
    }

    /**
     * Passing null to setError removes the error marker from each of the six fields.
     */
    public void resetInputErrors() {
        edt_first_name.setError(null);
        edt_last_name.setError(null);
        edt_nickname.setError(null);
        edt_email.setError(null);
        edt_birth_date.setError(null);
        edt_password.setError(null);
    }
}
