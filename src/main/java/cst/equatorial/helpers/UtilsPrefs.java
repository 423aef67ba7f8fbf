/*
 * Static wrappers around the application's SharedPreferences that save, read and remove two string
 * tokens, one for authentication and one for Firebase. onResetTokens removes both. Each write
 * opens its own editor and calls apply, so the disk write happens in the background while reads
 * right after see the new value.
 */
package cst.equatorial.helpers;

import android.content.SharedPreferences;

import cst.equatorial.ApplicationController;

public class UtilsPrefs {

    /**
     * Makes two separate removals, each with its own editor.
     */
    public static final void onResetTokens() {
        onRemoveAuthTokenFromPrefs();
        onRemoveFirebaseTokenFromPrefs();
    }

    /**
     * Shared Prefs for Firebase tokens
     */
    public static final void onSaveFirebaseTokenToPrefs(final String aToken) {
        SharedPreferences.Editor mEditor =
                ApplicationController.getInstance().getMyAppPrefs().edit();
        mEditor.putString(Constants.ARG_PREFS_FIREBASE_TOKEN, aToken);
        mEditor.apply();
    }

    public static final String onGetFirebaseTokenFromPrefs() {
        // Returns "" when no token has been saved.
        return ApplicationController.getInstance()
                .getMyAppPrefs().getString(Constants.ARG_PREFS_FIREBASE_TOKEN, "");
    }

    public static final void onRemoveFirebaseTokenFromPrefs() {
        SharedPreferences.Editor mEditor =
                ApplicationController.getInstance().getMyAppPrefs().edit();
        mEditor.remove(Constants.ARG_PREFS_FIREBASE_TOKEN);
        mEditor.apply();
    }

    /**
     * Shared Prefs for User AuthTokens
     */
    public static final void onSaveAuthTokenToPrefs(final String aToken) {
        SharedPreferences.Editor mEditor =
                ApplicationController.getInstance().getMyAppPrefs().edit();
        mEditor.putString(Constants.ARG_PREFS_AUTH_TOKEN, aToken);
        mEditor.apply();
    }

    public static final String onGetAuthTokenFromPrefs() {
        // Returns "" when no token is stored; Utils.getDeviceDataMap sends that value as the
        // Authorization header.
        return ApplicationController.getInstance()
                .getMyAppPrefs().getString(Constants.ARG_PREFS_AUTH_TOKEN, "");
    }

    public static final void onRemoveAuthTokenFromPrefs() {
        SharedPreferences.Editor mEditor =
                ApplicationController.getInstance().getMyAppPrefs().edit();
        mEditor.remove(Constants.ARG_PREFS_AUTH_TOKEN);
        mEditor.apply();
    }

}
