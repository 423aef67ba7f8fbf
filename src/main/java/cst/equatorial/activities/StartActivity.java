/*
 * Launch screen that decides which screen opens next. On each start it opens a Branch session with
 * the intent's link data. If the referring params hold a registration token, the token is checked
 * with GetRegisterTokenStatusRequest; otherwise the saved auth token decides. With a saved token,
 * GetUserInfoRequest validates the session and leads to the main web view; without one, the login
 * screen opens. The isAppStarted flag is shared by the exit paths, and each exit finishes the
 * tracked activity stack and this activity.
 */
package cst.equatorial.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cst.equatorial.R;
import cst.equatorial.helpers.ClearActivityStack;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.interfaces.OnRequestAction;
import cst.equatorial.requests.GetRegisterTokenStatusRequest;
import cst.equatorial.requests.GetUserInfoRequest;
import cst.equatorial.requests.PostLogOutRequest;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements GetUserInfoRequest.OnGetUserInfoListener, OnRequestAction, GetRegisterTokenStatusRequest.OnRegisterTokenStatusListener {

    /**
     * Set true by GoToFirstActivity and goToRegisterActivity; onTryToOpenApp and GoToFirstActivity
     * return early once it is set, so a later session callback cannot start a second screen.
     */
    private boolean isAppStarted = false;
    /**
     * Filled by onGetUserForGender and passed to the main web view as "signin_gender"; it stays
     * false if the user lookup succeeds without reporting a gender.
     */
    private boolean isGenderFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    /**
     * Runs after every Branch session callback that carries no registration link, and when the
     * link's token is rejected. The guard stops a second screen from being started.
     */
    private void onTryToOpenApp() {
        if (isAppStarted) {
            return;
        }
        // A null or empty saved token counts as no session and leads straight to the login screen.
        String savedToken = UtilsPrefs.onGetAuthTokenFromPrefs();
        if (savedToken != null && !savedToken.isEmpty()) {
            requestDataAction();
        } else {
            GoToFirstActivity(false);
        }
    }

    /**
     * With false, stored tokens are reset and LoginActivity opens; with true, MainWebViewActivity
     * opens with the gender flag.
     */
    private void GoToFirstActivity(boolean goToMain) {
        if (isAppStarted) {
            return;
        }
        if (!goToMain) {
            // This branch is also reached when the user lookup fails with an auth error, so the
            // stored tokens are reset before login.
            UtilsPrefs.onResetTokens();
            startActivity(new Intent(StartActivity.this, LoginActivity.class));
        } else {
            Intent intent = new Intent(StartActivity.this, MainWebViewActivity.class);
            intent.putExtra("signin_gender", isGenderFound);
            startActivity(intent);
        }
        isAppStarted = true;
        // Finishing the tracked activities and then this one leaves the new screen as the only
        // one, so Back does not return to the launch screen.
        ClearActivityStack.getInstance().finishActivities();
        finish();
    }

    private void goToRegisterActivity(String token) {
        Intent intent = new Intent(this, RegisterSecureActivity.class);
        // The token travels under the "register_email" key that the registration link also uses.
        intent.putExtra("register_email", token);
        startActivity(intent);
        isAppStarted = true;
        ClearActivityStack.getInstance().finishActivities();
        finish();
    }

    @Override
    public void requestDataAction() {
        onCheckUserAuth();
    }

    @Override
    public void onStart() {
        super.onStart();
        Branch branch = Branch.getInstance();
        // The link data of the current intent is passed in, so a link delivered through
        // onNewIntent is read on the next onStart.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.e("BRANCH SDK", referringParams.toString());
                    try {
                        // "custom_object" is a JSON string nested inside the params; a missing key
                        // or a bad string throws JSONException and falls through to the normal
                        // start.
                        JSONObject sharedParamsObj = new JSONObject(referringParams.getString("custom_object"));
                        String registerToken = sharedParamsObj.getString("register_email");
                        // The token check, and the logout alert when a session is stored, take
                        // the route from here.
                        checkToken(registerToken);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("BRANCH SDK", error.getMessage());
                }
                // Runs when no registration link was found.
                onTryToOpenApp();
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next onStart pass the new link's data to Branch.
        this.setIntent(intent);
    }

    private void onCheckUserAuth() {
        new GetUserInfoRequest(this).execute(true);
    }

    @Override
    public void onGetUserSuccess() {
        GoToFirstActivity(true);
    }

    @Override
    public void onGetUserFailed(String errorAuth) {
        // "error_null" shows a retry alert whose action is this activity, so Try again calls
        // requestDataAction and repeats the lookup. "500" shows an error alert. Any other code
        // resets tokens and opens login.
        if (errorAuth.equals("error_null")) {
            showAlert(getString(R.string.loading_failed), getString(R.string.try_again),
                    getString(R.string.go_back), StartActivity.this);
        } else if (errorAuth.equals("500")) {
            showAlert(getString(R.string.alert_error_null), getString(R.string.alert_ok));
        } else {
            GoToFirstActivity(false);
        }
    }

    @Override
    public void onGetUserForGender(String gender) {
        // Only "1" or "2", in either case, count as a found gender; the flow then continues as a
        // successful lookup.
        if (gender.equalsIgnoreCase("1") || gender.equalsIgnoreCase("2")) {
            isGenderFound = true;
        } else {
            isGenderFound = false;
        }
        onGetUserSuccess();
    }

    private void checkToken(String token) {
        new GetRegisterTokenStatusRequest(this).execute(token, this);
    }

    @Override
    public void onCheckTokenSuccess(String token) {
        // With a stored session, the user must log out before registering; without one,
        // registration opens at once.
        String savedToken = UtilsPrefs.onGetAuthTokenFromPrefs();
        if (savedToken != null && !savedToken.isEmpty()) {
            logOutAlert(token);
        } else {
            goToRegisterActivity(token);
        }
    }

    @Override
    public void onCheckTokenFailed(String errorAuth) {
        // A rejected token shows a toast and then falls back to the normal start based on the
        // saved auth token.
        Toast.makeText(StartActivity.this, getString(R.string.alert_error_wrong_data_register), Toast.LENGTH_SHORT).show();
        onTryToOpenApp();
    }

    private void logOutAlert(final String token) {
        // Confirming the alert logs out and then registers with the same token.
        showAlert(getString(R.string.alert_active_session), getString(R.string.alert_log_out),
                getString(R.string.cancel), new OnRequestAction() {
                    @Override
                    public void requestDataAction() {
                        onLogOut(token);
                    }
                });
    }

    private void onLogOut(final String token) {
        new PostLogOutRequest(getLogOutListener(token)).execute();
    }

    /**
     * Success hides the progress dialog and opens registration. "error_null" offers a retry that
     * repeats the logout; any other code shows an error alert.
     */
    private PostLogOutRequest.OnPostLogOutListener getLogOutListener(final String token) {
        return new PostLogOutRequest.OnPostLogOutListener() {
            @Override
            public void onLogOutSuccess() {
                hideProgressDialog();
                goToRegisterActivity(token);
            }

            @Override
            public void onLogOutFailed(String errorAuth) {
                hideProgressDialog();
                if (errorAuth.equals("error_null")) {
                    showAlert(getString(R.string.loading_failed), getString(R.string.try_again),
                            getString(R.string.go_back), new OnRequestAction() {
                                @Override
                                public void requestDataAction() {
                                    onLogOut(token);
                                }
                            });
                } else {
                    showAlert(getString(R.string.alert_error_null),
                            getString(R.string.alert_ok), true);
                }
            }
        };
    }
}
