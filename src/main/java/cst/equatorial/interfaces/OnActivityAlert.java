/*
 * Contract a host screen implements so other code can show alert dialogs, optionally with a titled
 * positive button whose OnRequestAction runs on tap, plus a progress dialog and keyboard
 * dismissal.
 */
package cst.equatorial.interfaces;

import androidx.appcompat.app.AlertDialog;

public interface OnActivityAlert {

    public AlertDialog showAlert(String message);
    public AlertDialog showAlert(String title, String message, boolean isCancelable);
    public AlertDialog showAlert(String title, String message);
    public AlertDialog showAlert(String title, String message, String positiveBtnName,
                                 OnRequestAction onRequestAction, boolean isCancelable);
    public AlertDialog showAlert(String title, String message, String positiveBtnName, OnRequestAction onRequestAction);
    public void showProgressDialog();
    public void hideProgressDialog();
    public void hideKeyboard();
}
