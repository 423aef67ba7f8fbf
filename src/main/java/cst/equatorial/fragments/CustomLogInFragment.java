/*
 * Base class for the login screen fragments. It holds the input checks they share, plus progress
 * and keyboard helpers that forward to the host's alert callback and do nothing when no callback
 * is set. Subclasses set both callbacks and implement requestDataAction, which their alerts use as
 * the confirm or retry action.
 */
package cst.equatorial.fragments;

import androidx.fragment.app.Fragment;

import cst.equatorial.R;
import cst.equatorial.helpers.Utils;
import cst.equatorial.interfaces.OnActivityAlert;
import cst.equatorial.interfaces.OnHandleActivityFragments;
import cst.equatorial.interfaces.OnRequestAction;

public abstract class CustomLogInFragment extends Fragment implements OnRequestAction {

    protected OnActivityAlert mAlertCallback;
    protected OnHandleActivityFragments mHandleFragmentsCallback;

    protected boolean isEmailValid(String email) {
        return Utils.isEmailValidSecondWay(email);
    }

    protected boolean isNameValid(String name) {
        return Utils.isNameValid(name);
    }

    protected boolean isPasswordValid(String password, int minLength) {
        // Only the length is checked: a password of exactly minLength characters passes.
        return password.length() >= minLength;
    }

    protected boolean isCodeValid(String code) {
        // The code must have exactly the length given by the demo_code_size integer resource.
        return code.length() == getResources().getInteger(R.integer.demo_code_size);
    }

    protected boolean isNicknameValid(String nick) {
        // A nickname needs at least three characters; "ab" fails.
        return nick.length() > 2;
    }

    protected void showProgressDialog() {
        if (mAlertCallback == null) {
            return;
        }
        mAlertCallback.showProgressDialog();
    }

    protected void hideProgressDialog() {
        if (mAlertCallback == null) {
            return;
        }
        mAlertCallback.hideProgressDialog();
    }

    protected void hideKeyboard() {
        if (mAlertCallback == null) {
            return;
        }
        mAlertCallback.hideKeyboard();
    }

    public abstract void requestDataAction();

}
