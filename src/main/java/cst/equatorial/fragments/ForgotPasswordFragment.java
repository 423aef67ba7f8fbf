/*
 * Password reset form with a single email field. The send button validates the email and, if it is
 * valid, calls requestDataAction, which shows progress and sends ForgotPasswordRequest; the result
 * returns through this fragment's listener methods. Success removes this fragment by its tag and
 * shows a toast. Failure maps the error code to an alert, and a network failure offers a retry
 * through requestDataAction.
 */
package cst.equatorial.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cst.equatorial.R;
import cst.equatorial.interfaces.OnActivityAlert;
import cst.equatorial.interfaces.OnHandleActivityFragments;
import cst.equatorial.requests.ForgotPasswordRequest;

public class ForgotPasswordFragment extends CustomLogInFragment implements ForgotPasswordRequest.OnForgotPasswordListener {

    // UI references.
    private EditText edt_email;

    public ForgotPasswordFragment() {
    }

    /**
     * The callbacks live only in fields; an instance built through the empty constructor has none,
     * and the helpers then do nothing.
     */
    public static Fragment newInstance(OnActivityAlert alertCallback, OnHandleActivityFragments handleFragmentsCallback) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing errors on pause keeps an old error from showing when the form is visible again.
        resetInputErrors();
    }

    private void initViews(View root) {
        edt_email = root.findViewById(R.id.edt_email);
        edt_email.requestFocus();
        final Button mSendButton = root.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAttemptSendRequest();
            }
        });
    }

    private void onSetActivityAlertCallback(OnActivityAlert alertCallback) {
        mAlertCallback = alertCallback;
    }

    private void onSetActivityHandleFragmentCallback(OnHandleActivityFragments handleFragmentsCallback) {
        mHandleFragmentsCallback = handleFragmentsCallback;
    }

    protected void onAttemptSendRequest() {
        edt_email.setError(null);
        String email = edt_email.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // An empty field gets the "required" error and a non-empty but invalid address gets the
        // "invalid" error; both keep focus on the field and send nothing.
        if (TextUtils.isEmpty(email)) {
            edt_email.setError(getString(R.string.error_field_required));
            focusView = edt_email;
            cancel = true;
        } else if (!isEmailValid(email)) {
            edt_email.setError(getString(R.string.error_invalid_email));
            focusView = edt_email;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            requestDataAction();
        }
    }

    @Override
    public void requestDataAction() {
        sendForgotPassword();
    }

    private void sendForgotPassword() {
        showProgressDialog();
        // The email is read again from the field, so a retry sends whatever the field holds then,
        // without validating it again.
        String email = edt_email.getText().toString();
        new ForgotPasswordRequest(this).execute(email);
    }

    @Override
    public void onForgotPassSuccess() {
        // The fragment is removed by the tag the host uses for it, and the toast is shown only
        // while the fragment is still attached to an activity.
        if (mHandleFragmentsCallback != null) {
            mHandleFragmentsCallback.onRemoveFragment("TAG_FRAGMENT_FORGOT_PASS");
        }

        hideProgressDialog();

        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.toast_mail_sent), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onForgotPassFailed(String errorAuth) {
        hideProgressDialog();

        if (mAlertCallback == null) {
            return;
        }

        // "error_null" offers a retry that resends through requestDataAction. "500" is a server
        // error, and any other code is shown as an invalid email.
        if (errorAuth.equals("error_null")) {
            mAlertCallback.showAlert(getString(R.string.loading_failed), getString(R.string.try_again),
                    getString(R.string.go_back), ForgotPasswordFragment.this);
        } else if (errorAuth.equals("500")) {
            mAlertCallback.showAlert(getString(R.string.alert_error_null), getString(R.string.alert_ok), false);
        } else {
            mAlertCallback.showAlert(getString(R.string.error_invalid_email), getString(R.string.alert_ok), false);
        }
    }

    public void resetInputErrors() {
        edt_email.setError(null);
    }
}
