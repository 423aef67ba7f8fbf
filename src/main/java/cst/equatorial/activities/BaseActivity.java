/*
 * Shared base for the app's activities: it owns a loading dialog, a family of alert overloads and
 * a local broadcast receiver that turns incoming notification messages into alerts. onCreate
 * builds the dialog and registers the receiver, and onDestroy unregisters it, so subclasses must
 * call through to super in both. Every public showAlert funnels into one private builder, which
 * first hides the loading dialog so the two never stack.
 */
package cst.equatorial.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cst.equatorial.R;
import cst.equatorial.interfaces.OnActivityAlert;
import cst.equatorial.interfaces.OnRequestAction;
import cst.equatorial.views.LoadingDialog;

public class BaseActivity extends AppCompatActivity implements OnActivityAlert {
    private final String EMPTY_STRING = "";
    /**
     * Built once in the constructor so the very same instance is registered in onCreate and
     * unregistered in onDestroy; unregisterReceiver needs the instance that was registered.
     */
    private BroadcastReceiver mMessageReceiver;
    private LoadingDialog mProgressDialog;

    public BaseActivity() {
        mMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String mNotificationMessage = intent.getStringExtra("fb_notification_message");

                // A missing extra, blank text and the literal string "null" are all dropped, so no
                // empty alert appears.
                if (mNotificationMessage == null || mNotificationMessage.trim().isEmpty() || "null".equals(mNotificationMessage))
                    return;

                // The label lands on the negative button and isBackActions is false, so tapping it
                // only closes the alert and leaves the activity open.
                showAlert(mNotificationMessage, getString(R.string.alert_got_it), false);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init views..
        initViews();

        // Init Broadcast Notification Receiver..
        initBroadcastNotificationReceiver();
    }


    @Override
    protected void onDestroy() {
        // Handle broadcast notification receiver..
        unregisterBroadcastNotificationReceiver();

        super.onDestroy();
    }


    private void initViews() {
        mProgressDialog = new LoadingDialog(this);
        // A dialog's window feature has to be requested before its content view is set, so this
        // order cannot be swapped.
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setContentView(R.layout.item_alert_progress);
        // Not cancelable, so the back key and outside taps do not dismiss it; callers close it
        // through hideProgressDialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /* ============================= [Progress - dialog] =========================================*/
    @Override
    public void showProgressDialog() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            // Skipped once the activity is destroyed, since its window can no longer host the
            // dialog.
            if (isDestroyed())
                return;

            // Posted to the UI thread so background callers can use it; the isShowing check above
            // still runs on the caller's thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });
        }
    }

    @Override
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (isDestroyed())
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            });
        }
    }


    /* ============================= [Alert - dialog] =============================================*/
    @Override
    public AlertDialog showAlert(String message) {
        // The sentinel "error_null" is swapped for the localized error text with an OK button;
        // message must not be null, because equals is called on it.
        if (message.equals("error_null")) {
            message = getResources().getString(R.string.alert_error_null);
            return showAlert(message, getResources().getString(R.string.alert_ok), false);
        }

        // With neither button flag set the alert has no buttons and stays cancelable, so back or
        // an outside tap closes it.
        return showAlert(message, false, false, EMPTY_STRING, EMPTY_STRING, null, false);
    }

    @Override
    public AlertDialog showAlert(String message, String positiveAction) {
        // Only the negative button is added, labelled with positiveAction, and pressing it
        // finishes the activity; for example showAlert("Session expired", "OK") shows one OK
        // button that closes the screen.
        return showAlert(message, false, true, EMPTY_STRING, positiveAction, null, true);
    }

    @Override
    public AlertDialog showAlert(String message, String positiveAction, boolean isBackActions) {
        // Same as the two-argument form, but isBackActions decides whether the button also
        // finishes the activity.
        return showAlert(message, false, true, EMPTY_STRING, positiveAction, null, isBackActions);
    }

    @Override
    public AlertDialog showAlert(String message, String positiveAction, String negativeAction, OnRequestAction mRequestAction) {
        // Both buttons: positiveAction labels the one that runs mRequestAction, negativeAction
        // labels the one that finishes the activity.
        return showAlert(message, true, true, positiveAction, negativeAction, mRequestAction, true);
    }

    @Override
    public AlertDialog showAlert(String message, String positiveAction, String negativeAction, OnRequestAction mRequestAction, boolean isNegativeButtonBackActions) {
        return showAlert(message, true, true, positiveAction, negativeAction, mRequestAction, isNegativeButtonBackActions);
    }

    private AlertDialog showAlert(String message, boolean isPositive, boolean isNegative, String p, String n, final OnRequestAction mRequestAction, final boolean isNegativeButtonBackActions) {
        // Hiding the loader first keeps the spinner from sitting on top of the alert.
        hideProgressDialog();

        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true);

        if (isPositive) {
            mAlertBuilder.setPositiveButton(p, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mRequestAction may be null, in which case the button only closes the dialog.
                    if (mRequestAction != null)
                        mRequestAction.requestDataAction();
                }
            });
        }
        if (isNegative) {
            mAlertBuilder.setNegativeButton(n, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isNegativeButtonBackActions) {
                        finish();
                    }
                }
            });

            // Once a negative button exists the alert cannot be dismissed by back or outside taps,
            // so the user has to pick a button and the finish path is not bypassed.
            mAlertBuilder.setCancelable(false);
        }

        AlertDialog mAlert = mAlertBuilder.create();
        mAlert.show();

        return mAlert;
    }


    /* ============================= [Receivers & Listeners] =========================================*/
    private void initBroadcastNotificationReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("fb_notification_broadcast"));
    }

    private void unregisterBroadcastNotificationReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


    @Override
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        if (view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
