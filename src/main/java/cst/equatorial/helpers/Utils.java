/*
 * Static helpers shared across the app: request headers built from the stored auth token, a device
 * description string, regex checks for email and names, and a network check through the
 * application's ConnectivityManager.
 */
package cst.equatorial.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Patterns;

import cst.equatorial.ApplicationController;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static Map<String, String> getDeviceDataMap() {
        // A new map on each call; Authorization holds whatever token is stored, or "" when none is
        // saved.
        Map<String, String> mHeaderParams = new HashMap<>();
        mHeaderParams.put(Constants.ARG_HEADER_AUTHORIZATION,
                UtilsPrefs.onGetAuthTokenFromPrefs());
        mHeaderParams.put(Constants.ARG_HEADER_IS_MOBILE_DEVICE,
                "true");
        mHeaderParams.put("Content-Type", "application/json");
        return mHeaderParams;
    }

    public static String getDeviceData() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        String mModelDevice = Build.MODEL;
        String mManufacturerDevice = Build.MANUFACTURER;
        String mAppName = "android";
        // Fields are joined with "~" in a fixed order: "android", then manufacturer, model and SDK
        // level.
        return mAppName + "~" + mManufacturerDevice + "~" + mModelDevice + "~" + sdkVersion;
    }

    public static void showLogError(final String aTag, final String aMessage) {
    }

    public static void showLogError(final String aTag, final String aMessage, final Exception e) {
    }


    /**
     * Validators
     */
    public static boolean isEmailValidSecondWay(final String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNameValid(String name) {
        Pattern pattern;
        Matcher matcher;
        // Runs of ASCII letters joined by one space, apostrophe or hyphen: "Mary-Jane" and
        // "O'Neil" match, but a doubled space, a leading or trailing separator, or an accented
        // letter fails.
        final String NAME_PATTERN =
                "[a-zA-Z]+([ '-][a-zA-Z]+)*";
        pattern = Pattern.compile(NAME_PATTERN);
        matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * Helper for checking connection
     *
     * @return true if there is a connection
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ApplicationController.getInstance()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Also true while the connection is still being set up, not only once it is up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

}
