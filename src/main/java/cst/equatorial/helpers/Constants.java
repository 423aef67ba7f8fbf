/*
 * Holds the shared keys and settings for the app: date patterns, password sizes, storage and
 * preference keys, request and Bundle field names, error codes and fragment tags. Other classes
 * compare against these strings with equals, so the text itself is what counts.
 */
package cst.equatorial.helpers;

public class Constants {
    /**
     * SimpleDateFormat pattern with milliseconds and a numeric zone offset such as +0000 from Z.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Used by RegisterSecureFragment to show the chosen birth date.
     */
    public static final String DATE_FORMAT_MDY = "MMM dd, yyyy";

    /**
     * Size passed to the password check on registration; the login check uses LOGIN_PASSWORD_SIZE
     * instead.
     */
    public static final int REGISTER_PASSWORD_SIZE = 8;
    public static final int LOGIN_PASSWORD_SIZE = 4;

    /**
     * ConstantsURL.onGetScriptLocalDataWRITE spells these two keys out literally, so renaming one
     * here also means editing that script.
     */
    public static final String LOCAL_DATA_KEY = "equatorialPublicJwt";
    public static final String LOCAL_DATA_MOBILE_SESSION_KEY = "equatorialMobileSession";

    public static final String GENDER_TYPE_MALE = "1";
    public static final String GENDER_TYPE_FEMALE = "2";

    /**
     * Error values are compared as strings; onRegisterByEmailFailed gives ERROR_NULL and
     * ERROR_CODE_500 their own alerts.
     */
    public static final String ERROR_NULL = "error_null";
    public static final String ERROR_CODE_400 = "400";
    public static final String ERROR_CODE_401 = "401";
    public static final String ERROR_CODE_500 = "500";
    public static final String ERROR_REQUEST = "ERROR";

    public static final String ARG_LOGIN_EMAIL = "Email";
    public static final String ARG_LOGIN_PASSWORD = "Password";

    public static final String ARG_FIRST_NAME = "FirstName";
    public static final String ARG_LAST_NAME = "LastName";
    public static final String ARG_LOGIN_NICKNAME = "Nickname";
    public static final String ARG_USER_GENDER = "Gender";
    public static final String ARG_DATE_OF_BIRTH = "DateOfBirth";
    /**
     * Has the same text as ARG_LOGIN_PASSWORD, so both name the same field.
     */
    public static final String ARG_PASSWORD = "Password";

    public static final String ARG_REGISTER_EMAIL = "register_email";
    public static final String ARG_REGISTER_TOKEN = "register_token";

    public static final String ARG_LOGIN_CODE = "Code";
    public static final String ARG_LOGIN_TOKEN = "Token";

    public static final String TAG_FRAGMENT_LOGIN = "TAG_FRAGMENT_LOGIN";
    public static final String TAG_FRAGMENT_REGISTER = "TAG_FRAGMENT_REGISTER";
    public static final String TAG_FRAGMENT_FORGOT_PASS = "TAG_FRAGMENT_FORGOT_PASS";
    public static final String TAG_FRAGMENT_DEMO = "TAG_FRAGMENT_DEMO";
    public static final String ARG_FRAGMENT_WEBVIEW_TAG = "wv_fragment";

    public static final String ARG_HEADER_AUTHORIZATION = "Authorization";
    public static final String ARG_HEADER_IS_MOBILE_DEVICE = "AuthenticateMobileDevice";
    public static final String ARG_HEADER_DEVICE_DATA = "DeviceData";
    public static final String ARG_HEADER_FIREBASE_AUTH_TOKEN = "FirebaseToken";
    public static final String ARG_INTENT_IS_USER_AUTH = "in_user_auth";
    public static final String ARG_ACTIVATION_TOKEN = "ActivationToken";
    /**
     * RegisterSecureFragment reads this argument to fill in the email field.
     */
    public static final String ARG_ACTIVATION_EMAIL = "ActivationEmail";

    public static final String SIGNIN_GENDER_FOUND = "signin_gender";
    /**
     * Preference keys used by UtilsPrefs for the stored tokens.
     */
    public static final String ARG_PREFS_AUTH_TOKEN = "auth_token";
    public static final String ARG_PREFS_FIREBASE_TOKEN = "firebase_token";
    public static final String ARG_AVATAR_NAME = "AvatarName";

    public static final String ARG_USER_SUMMARY = "UserSummary";
    public static final String ARG_CUSTON_OBJECT = "custom_object";

    public static final String ARG_REFERRING_LINK = "~referring_link";

    public static final String BROADCAST_FB_ARG_MESSAGE = "fb_notification_message";
    public static final String BROADCAST_FB_NAME = "fb_notification_broadcast";

    public static final String USER_TRY_LOGOUT = "VRUser is trying to log out";

}
