/*
 * Demo sign-in form with a nickname, an optional email and a fixed-length pass code. Both the
 * button and a completed code run onAttemptLogin, which validates the fields in order. A valid
 * form shows the mail-use alert, whose confirm action is this fragment's requestDataAction, and
 * that sends SignInRequest.executeDemo. Success stores the access token and opens the main web
 * view; failure maps the error code to an alert, and a network failure offers a retry through the
 * same requestDataAction.
 */
package cst.equatorial.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.bigbangbutton.editcodeview.EditCodeListener;
import com.bigbangbutton.editcodeview.EditCodeView;

import cst.equatorial.R;
import cst.equatorial.activities.MainWebViewActivity;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.interfaces.OnActivityAlert;
import cst.equatorial.interfaces.OnHandleActivityFragments;
import cst.equatorial.interfaces.OnRequestAction;
import cst.equatorial.requests.SignInRequest;

public class DemoLogInFragment extends CustomLogInFragment implements SignInRequest.OnLogInListener {

    private EditText edt_nickname, edt_email;
    private EditCodeView ecv_pass_code;

    public DemoLogInFragment() {
    }

    /**
     * The callbacks are kept only in fields, not in the arguments bundle; the null checks in the
     * helpers cover an instance built through the empty constructor.
     */
    public static Fragment newInstance(OnActivityAlert alertCallback, OnHandleActivityFragments handleFragmentsCallback) {
        DemoLogInFragment fragment = new DemoLogInFragment();
        fragment.onSetActivityAlertCallback(alertCallback);
        fragment.onSetActivityHandleFragmentCallback(handleFragmentsCallback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_demo_code, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View root) {
        edt_nickname = root.findViewById(R.id.edt_nickname);
        edt_nickname.requestFocus();
        edt_email = root.findViewById(R.id.edt_email);
        ecv_pass_code = root.findViewById(R.id.ecv_pass_code);
        // Finishing the code entry runs the same validation as pressing the button.
        ecv_pass_code.setEditCodeListener(new EditCodeListener() {
            @Override
            public void onCodeReady(String code) {
                onAttemptLogin();
            }
        });

        final Button mSignInButton = root.findViewById(R.id.demo_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAttemptLogin();
            }
        });
    }

    private void onSetActivityAlertCallback(OnActivityAlert alertCallback) {
        mAlertCallback = alertCallback;
    }

    private void onSetActivityHandleFragmentCallback(OnHandleActivityFragments handleFragmentsCallback) {
        mHandleFragmentsCallback = handleFragmentsCallback;
    }

    protected void onAttemptLogin() {
        resetInputErrors();

        String nickname = edt_nickname.getText().toString();
        String email = edt_email.getText().toString();
        String pass_code = ecv_pass_code.getCode();

        // Checks run in order: nickname empty, nickname shorter than three characters, code
        // missing or the wrong length, then email. Email is optional, so an empty email passes and
        // only a filled, invalid one fails.
        if (TextUtils.isEmpty(nickname)) {
            edt_nickname.setError(getString(R.string.error_field_required));
            formVerificationFinished(true);
        } else if (!isNicknameValid(nickname)) {
            edt_nickname.setError(getString(R.string.error_short_nickname));
            formVerificationFinished(true);
        } else if (TextUtils.isEmpty(pass_code) || !isCodeValid(pass_code)) {
            showCodeInvalidAlert();
            formVerificationFinished(true);
        } else if (!TextUtils.isEmpty(email) && !isEmailValid(email)) {
            edt_email.setError(getString(R.string.error_invalid_email));
            formVerificationFinished(true);
        } else {
            // Valid form: the mail alert's confirm action starts the demo sign in
            formVerificationFinished(false);
        }
    }

    /**
     * On any error, focus returns to the nickname, even when the error is in the code or the
     * email.
     */
    private void formVerificationFinished(boolean focusNickname) {
        if (focusNickname) {
            edt_nickname.requestFocus();
        } else {
            // No request is sent here; the sign-in starts only when the user confirms this alert.
            showMailUseAlert();
        }
    }

    @Override
    public void requestDataAction() {
        doDemoLogIn();
    }

    private void doDemoLogIn() {
        showProgressDialog();
        // The fields are read again when the alert is confirmed, not carried over from validation.
        String nickname = edt_nickname.getText().toString();
        String email = edt_email.getText().toString();
        String pass_code = ecv_pass_code.getCode();
        new SignInRequest(this).executeDemo(nickname, email, pass_code);
    }

    @Override
    public void onLogInSuccess(String accessToken, boolean isGenderFound) {
        // The activity is finished after the main web view starts, so Back does not return to the
        // login screens.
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

        if (mAlertCallback == null) {
            return;
        }

        // "error_null" offers a retry that calls doDemoLogIn directly, without validating again or
        // showing the mail alert. "400" means the data is in use, "500" is a server error, and any
        // other code is treated as an invalid code.
        if (errorAuth.equals("error_null")) {
            mAlertCallback.showAlert(getString(R.string.loading_failed), getString(R.string.try_again),
                    getString(R.string.go_back), getLoginRequestAction());
        } else if (errorAuth.equals("400")) {
            mAlertCallback.showAlert(getString(R.string.alert_data_in_use), getString(R.string.alert_ok), false);
        } else if (errorAuth.equals("500")) {
            mAlertCallback.showAlert(getString(R.string.alert_error_null), getString(R.string.alert_ok), false);
        } else {
            mAlertCallback.showAlert(getString(R.string.alert_invalid_code), getString(R.string.alert_ok), false);
        }
    }

    private void showMailUseAlert() {
        if (mAlertCallback == null) {
            return;
        }
        mAlertCallback.showAlert(getString(R.string.alert_use_mail),
                getString(R.string.alert_got_it),
                getString(R.string.alert_cancel),
                DemoLogInFragment.this);
    }

    private void showCodeInvalidAlert() {
        if (mAlertCallback == null) {
            return;
        }
        mAlertCallback.showAlert(getString(R.string.alert_invalid_code), getString(R.string.alert_ok), false);
    }

    private OnRequestAction getMailUseRequestAction() {
        // Removes the demo fragment by its tag through the fragment callback, if one is set.
        return new OnRequestAction() {
            @Override
            public void requestDataAction() {
                if (mHandleFragmentsCallback != null) {
                    mHandleFragmentsCallback.onRemoveFragment("TAG_FRAGMENT_DEMO");
                }
            }
        };
    }

    /**
     * The code field has no inline error to clear, because code errors are shown as alerts.
     */
    public void resetInputErrors() {
        edt_email.setError(null);
        edt_nickname.setError(null);
    }

    private OnRequestAction getLoginRequestAction() {
        // Returning this fragment makes the retry run requestDataAction, which repeats
        // doDemoLogIn.
        return this;
    }

}
