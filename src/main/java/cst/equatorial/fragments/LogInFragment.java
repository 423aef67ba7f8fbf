/*
 * Email and password login form that also opens the demo, forgot-password and register screens by
 * asking the host to add a fragment by tag. The sign-in button and the keyboard done action run
 * onAttemptLogin, which validates the fields, shows progress and sends SignInRequest. Success
 * saves the access token and replaces the activity with the main web view. Failure clears the
 * password and shows an alert whose retry action runs onAttemptLogin again.
 */
package cst.equatorial.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cst.equatorial.R;
import cst.equatorial.activities.MainWebViewActivity;
import cst.equatorial.helpers.Constants;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.interfaces.OnActivityAlert;
import cst.equatorial.interfaces.OnHandleActivityFragments;
import cst.equatorial.requests.SignInRequest;

/**
 * A login screen that offers login via email/password.
 */
public class LogInFragment extends CustomLogInFragment implements SignInRequest.OnLogInListener {

    // UI references.
    private EditText mEmailView, mPasswordView;

    public LogInFragment() {
    }

    public static Fragment newInstance(OnActivityAlert alertCallback, OnHandleActivityFragments handleFragmentsCallback) {
        LogInFragment fragment = new LogInFragment();
        fragment.onSetActivityAlertCallback(alertCallback);
        fragment.onSetActivityHandleFragmentCallback(handleFragmentsCallback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log_in, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        // Errors are cleared before the base pause, so they are gone when the form is shown again.
        resetInputErrors();
        super.onPause();
    }

    private void initViews(View root) {
        // Set up the login form.
        mEmailView = root.findViewById(R.id.email);
        mPasswordView = root.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL is the action id for a hardware Enter key, so Enter submits the form as the
            // Done action does.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                onAttemptLogin();
                return true;
            }
            return false;
        });

        final Button mSignInButton = root.findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(v -> onAttemptLogin());

        final Button mDemoButton = root.findViewById(R.id.demo_sign_in_button);
        mDemoButton.setOnClickListener(view -> {
            if (mHandleFragmentsCallback != null) {
                // Each tag must match one the host recognises; nothing happens if no fragment
                // callback is set.
                mHandleFragmentsCallback.onAddFragment("TAG_FRAGMENT_DEMO");
            }
        });

        final TextView mForgotPassTxt = root.findViewById(R.id.tv_forgot_password);
        mForgotPassTxt.setOnClickListener(view -> {
            if (mHandleFragmentsCallback != null) {
                mHandleFragmentsCallback.onAddFragment("TAG_FRAGMENT_FORGOT_PASS");
            }
        });
        final TextView mRegisterTxt = root.findViewById(R.id.tv_register);
        mRegisterTxt.setOnClickListener(view -> {
            if (mHandleFragmentsCallback != null) {
                mHandleFragmentsCallback.onAddFragment("TAG_FRAGMENT_REGISTER");
            }
        });
    }

    private void onSetActivityAlertCallback(OnActivityAlert alertCallback) {
        mAlertCallback = alertCallback;
    }

    private void onSetActivityHandleFragmentCallback(OnHandleActivityFragments handleFragmentsCallback) {
        mHandleFragmentsCallback = handleFragmentsCallback;
    }

    @Override
    public void requestDataAction() {
        // A retry from the failure alert runs the full validation again instead of resending the
        // previous request.
        onAttemptLogin();
    }

    protected void onAttemptLogin() {
        resetInputErrors();

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked first, so when both fields are bad only the password error
        // shows. It needs at least Constants.LOGIN_PASSWORD_SIZE characters.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password, Constants.LOGIN_PASSWORD_SIZE)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            formVerificationFinished(true, focusView);
        } else {
            formVerificationFinished(false, null);
            // The progress dialog is shown before the request is sent, and both result callbacks
            // hide it.
            new SignInRequest(LogInFragment.this).execute(email, password);
        }
    }

    private void formVerificationFinished(boolean focusError, View focusView) {
        if (focusError) {
            // focusView is never null here, because each branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        } else {
            showProgressDialog();
        }
    }

    @Override
    public void onLogInSuccess(String accessToken, boolean isGenderFound) {
        // The activity is finished after the main web view starts, so Back does not return to
        // login.
        UtilsPrefs.onSaveAuthTokenToPrefs(accessToken);
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainWebViewActivity.class);
            intent.putExtra("signin_gender", isGenderFound);
            startActivity(intent);
            getActivity().finish();
        }
        hideProgressDialog();
    }

    @Override
    public void onLogInFailed(String errorAuth) {
        hideProgressDialog();
        // The password is cleared on every failure, even when no alert callback is set.
        mPasswordView.setText("");

        if (mAlertCallback == null) {
            return;
        }

        // "error_null" offers a retry through requestDataAction. "500" is a server error, and any
        // other code means the credentials were wrong.
        if (errorAuth.equals("error_null")) {
            mAlertCallback.showAlert(getString(R.string.loading_failed), getString(R.string.try_again),
                    getString(R.string.go_back), LogInFragment.this);
        } else if (errorAuth.equals("500")) {
            mAlertCallback.showAlert(getString(R.string.alert_error_null), getString(R.string.alert_ok), false);
        } else {
            mAlertCallback.showAlert(getString(R.string.alert_error_wrong_data), getString(R.string.alert_ok), false);
        }
    }

    public void resetInputErrors() {
        mEmailView.setError(null);
        mPasswordView.setError(null);
    }

}
