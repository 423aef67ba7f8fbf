/*
 * Builds server URLs from a base address that the equatorial.base.url system property can
 * override. Also builds JavaScript snippets that write or read the session values in a web page's
 * localStorage.
 */
package cst.equatorial.helpers;

public class ConstantsURL {

        private static final String BASE_URL =
            "https://app.example/";
        private static final String DEV_URL =
                "http://203.0.113.10/";

        /**
         * BASE_URL is a compile-time constant, so getBaseURL already sees it while these static
         * fields are set up.
         */
        public static final String BASE_API_URL = getBaseURL() + "api/";
        public static final String PUBLIC_URL = getBaseURL();
        public static final String PUBLIC_SECURE_URL = getBaseURL();

        public static final String PUBLIC_URL_GENDER = getBaseURL() + "#/gender-selection";

        /**
         * The token is joined into the script between single quotes, and a second item marks the
         * session as mobile.
         */
        public static String onGetScriptLocalDataWRITE(String aToken) {
            return "localStorage.setItem(\'equatorialPublicJwt\',\'" + aToken
                    + "\'); localStorage.setItem(\'equatorialMobileSession\',\'" + "true" + "\');";
        }

        private static String getBaseURL() {
            // Without the system property, the default BASE_URL is used.
            return System.getProperty("equatorial.base.url", BASE_URL);
        }

        public static String onGetScriptLocalDataMobileSessionWRITE() {
            return "localStorage.setItem(\'" + Constants.LOCAL_DATA_MOBILE_SESSION_KEY + "\',\'" + "true" + "\');";
        }

        public static String onGetScriptLocalDataREAD() {
            return "localStorage.getItem('" + Constants.LOCAL_DATA_KEY + "');";
        }
}
