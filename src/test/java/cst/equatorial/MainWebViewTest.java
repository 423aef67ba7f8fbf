/*
 * Drives MainWebViewActivity and its WebView fragment through Robolectric's ShadowWebView,
 * answering each evaluated script by hand and firing client callbacks directly. A stored session
 * is needed first. The page's stored token is then read or written by script, PUBLIC_URL or
 * PUBLIC_URL_GENDER is loaded depending on the signin_gender extra and the account's gender, and
 * progress shows until the tokens match. Other tests cover console errors, the offline alert,
 * logout progress, refresh, outside links, back, and the file chooser with its camera permission.
 * Requests to other apps are read from the device's record of outgoing intents.
 */
package cst.equatorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cst.equatorial.activities.LoginActivity;
import cst.equatorial.activities.MainWebViewActivity;
import cst.equatorial.fragments.MainWebViewFragment;
import cst.equatorial.helpers.ConstantsURL;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.views.LoadingDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import stubs.Device;

@Config(shadows = MainWebViewTest.LoadedWebView.class)
public class MainWebViewTest extends AppTest {
    /**
     * These are the extra keys of the platform's permission-request intent, used to read what was
     * asked and to send the answers back.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
            PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** A page that has loaded reports progress 100, as the real WebView does. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return getLastLoadedUrl() == null ? 0 : 100;
        }
    }

    private MainWebViewActivity main;
    private WebView web;
    private ShadowWebView page;

    private void open(boolean genderKnown) {
        main = device.launch(MainWebViewActivity.class, new Intent().putExtra("signin_gender", genderKnown));
        web = main.findViewById(R.id.wv_main);
        page = shadowOf(web);
        page.performSuccessfulPageLoadClientCallbacks(); // each load finishes
    }

    private MainWebViewFragment fragment() {
        return (MainWebViewFragment) main.getSupportFragmentManager().findFragmentByTag("wv_fragment");
    }

    /** The page runs the last script and gives this value back. */
    private void answer(String value) {
        // Replies to the callback of the most recent evaluateJavascript call, then idles so that
        // the fragment's reaction runs.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        device.idle();
    }

    /** Opens the screen with a stored session and lets the page start loading. */
    private String openLoaded(String gender, boolean genderKnown) {
        // The URL load waits for the reply to the first script, so that script is answered with
        // "null" before waiting for a loaded URL.
        String token = storeSession("eva@example.org", gender);
        open(genderKnown);
        answer("null");
        device.waitFor(() -> page.getLastLoadedUrl() != null, WAIT);
        return token;
    }

    private void consoleError() {
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("x is undefined", "app.js", 1,
                ConsoleMessage.MessageLevel.ERROR));
    }

    private boolean progressShowing() {
        return Device.dialog() instanceof LoadingDialog;
    }

    @Test
    public void noSessionSendsToLogin() {
        // A push token stored beforehand must be cleared when the screen finds no session.
        UtilsPrefs.onSaveFirebaseTokenToPrefs("push-1");
        open(true);
        assertNotNull(device.waitForTop(LoginActivity.class, WAIT));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_disconnected),
                ShadowToast.getTextOfLatestToast());
        assertEquals("", UtilsPrefs.onGetFirebaseTokenFromPrefs());
    }

    @Test
    public void sessionStartWritesFlagThenLoadsUrlByGender() {
        openLoaded("1", true);
        assertEquals(ConstantsURL.PUBLIC_URL, page.getLastLoadedUrl());

        // A second account with gender "0", opened with the extra false, first writes the
        // mobile-session flag by script. Only after that reply does it load PUBLIC_URL_GENDER.
        server.addAccount("new@example.org", "pass-word", "newbie", "0");
        UtilsPrefs.onSaveAuthTokenToPrefs(server.signIn("new@example.org"));
        open(false);
        assertEquals(ConstantsURL.onGetScriptLocalDataMobileSessionWRITE(), page.getLastEvaluatedJavascript());
        answer("null");
        assertTrue(device.waitFor(() -> ConstantsURL.PUBLIC_URL_GENDER.equals(page.getLastLoadedUrl()), WAIT));
    }

    @Test
    public void tokenSyncWritesMismatchThenRegistersOnMatch() {
        // With gender "2" and the extra false, the plain PUBLIC_URL loads and the stored token is
        // read. A different value is overwritten with the session token and read back. Progress
        // shows until the read returns the matching token, and then the cover view is gone.
        String token = openLoaded("2", false);
        assertEquals(ConstantsURL.PUBLIC_URL, page.getLastLoadedUrl());
        assertEquals(ConstantsURL.onGetScriptLocalDataREAD(), page.getLastEvaluatedJavascript());
        answer("\"other-token\"");
        assertEquals(ConstantsURL.onGetScriptLocalDataWRITE(token), page.getLastEvaluatedJavascript());
        answer("null");
        assertTrue(progressShowing());
        assertEquals(ConstantsURL.onGetScriptLocalDataREAD(), page.getLastEvaluatedJavascript());
        answer("\"" + token + "\"");
        assertFalse(progressShowing());
        assertEquals(View.GONE, main.findViewById(R.id.v_hide_webview).getVisibility());
    }

    @Test
    public void finishedLoadAsksForNotifications() {
        openLoaded("1", true);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    }

    @Test
    public void consoleErrorWithRejectedSessionSendsToLogin() {
        openLoaded("1", true);
        // A session the server does not know replaces the stored one, so the console error leads
        // to a sign-out that also empties the stored token.
        UtilsPrefs.onSaveAuthTokenToPrefs("ended-session");
        consoleError();
        assertNotNull(device.waitForTop(LoginActivity.class, WAIT));
        assertEquals("", UtilsPrefs.onGetAuthTokenFromPrefs());
    }

    @Test
    public void offlineAlertShowsOnceAndAgainWhenClosed() {
        openLoaded("1", true);
        // Offline, a console error opens the no-internet alert. A second error while it shows
        // opens none, counting all shown dialogs except loading ones.
        setOnline(false);
        consoleError();
        waitForAlert(R.string.no_internet_connection);
        consoleError();
        // Nothing marks that no alert came, so the test waits half a second before counting.
        device.waitFor(() -> false, 500);
        long alerts = ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof LoadingDialog)).count();
        assertEquals(1, alerts);
        // Closing the alert lets the next console error show it again.
        pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(alertText());
        consoleError();
        waitForAlert(R.string.no_internet_connection);
    }

    @Test
    public void logOutMessageAndUrlShowProgress() {
        openLoaded("1", true);
        // The matching token ends the sync, so no progress is showing before the log-out console
        // message arrives.
        answer("\"" + UtilsPrefs.onGetAuthTokenFromPrefs() + "\"");
        assertFalse(progressShowing());
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("VRUser is trying to log out", "app.js", 9,
                ConsoleMessage.MessageLevel.LOG));
        assertTrue(progressShowing());

        // The dialog is closed by hand, so only the intercepted log-out request can open it again.
        // The proxy returns the log-out Uri from any method called, so getUrl gives that address.
        main.hideProgressDialog();
        String logOutUrl = ConstantsURL.BASE_API_URL + main.getString(R.string.url_device_logout);
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(logOutUrl));
        page.getWebViewClient().shouldInterceptRequest(web, request);
        assertTrue(progressShowing());
    }

    @Test
    public void pullToRefreshReloadsOrChecksUser() {
        // The page is set to about:blank before each refresh, so the asserted URL can only come
        // from the refresh. The gender "0" case reaches PUBLIC_URL_GENDER only after waiting,
        // while the gender-known case loads PUBLIC_URL at once.
        openLoaded("0", false);
        assertEquals(ConstantsURL.PUBLIC_URL_GENDER, page.getLastLoadedUrl());
        SwipeRefreshLayout refresh = main.findViewById(R.id.str_webview);
        web.loadUrl("about:blank");
        refresh.setRefreshing(true);
        fragment().onRefresh();
        assertTrue(device.waitFor(() -> ConstantsURL.PUBLIC_URL_GENDER.equals(page.getLastLoadedUrl()), WAIT));

        openLoaded("1", true);
        web.loadUrl("about:blank");
        fragment().onRefresh();
        assertEquals(ConstantsURL.PUBLIC_URL, page.getLastLoadedUrl());
    }

    @Test
    public void outsideLinksOpenElsewhereAndBackWalksHistory() {
        openLoaded("1", true);
        // A foreign host is handed to another app with ACTION_VIEW and the call returns true. The
        // app's own URL and a tel: link return false, so the WebView keeps them.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://maps.example.com/x"));
        device.idle();
        assertEquals(Uri.parse("https://maps.example.com/x"), other(Intent.ACTION_VIEW).getData());
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, ConstantsURL.PUBLIC_URL + "#/profile"));
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));

        // Back steps through the page history while it can; with no history left, back finishes
        // the activity.
        page.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(main.isFinishing());
        page.setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The array cell lets the lambda store what the chooser gives back. The null argument means no
     * chooser parameters are passed.
     */
    private ValueCallback<Uri[]> chooseFile(Uri[][] chosen) {
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        page.getWebChromeClient().onShowFileChooser(web, callback, null);
        device.idle();
        return callback;
    }

    /** The last request of the app to another app (browser, chooser, permission dialog) of this action. */
    private Intent other(String action) {
        // Searches from newest to oldest, so the latest matching request is returned.
        for (int i = device.others.size() - 1; i >= 0; i--) {
            if (action.equals(device.others.get(i).getAction())) return device.others.get(i);
        }
        return null;
    }

    /** The system's permission dialog answers the app's last request; gives what was asked. */
    private String answerPermissions(int result) {
        // Every permission asked gets the same result, which is delivered as the result of the
        // permission request.
        Intent request = other(PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        device.idle();
        return names[0];
    }

    @Test
    public void fileUploadAsksCameraPermission() {
        openLoaded("1", true);
        Uri[][] chosen = {null};
        // The POST_NOTIFICATIONS request made after loading is still pending and must be answered
        // before the chooser's camera request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermissions(PackageManager.PERMISSION_DENIED));
        chooseFile(chosen);
        assertEquals(Manifest.permission.CAMERA, answerPermissions(PackageManager.PERMISSION_DENIED));
        // A denied camera permission shows the all_permission_needed alert; granting it on the
        // next try shows the all_permissions_done toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.all_permission_needed), alertText());
        chooseFile(chosen);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.all_permissions_done),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileUploadGivesChosenFileOrNull() {
        openLoaded("1", true);
        // With the camera granted, a camera present and an app for ACTION_VIDEO_CAPTURE, the
        // chooser carries capture intents among its initial intents.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        // Public folders such as Movies lie in external storage, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Uri[][] chosen = {null};
        chooseFile(chosen);
        Intent chooser = other(Intent.ACTION_CHOOSER);
        // Each capture intent must write to a content Uri, not to a file path.
        for (Parcelable capture : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Uri output = ((Intent) capture).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", output.getScheme());
        }
        Uri file = Uri.parse("content://files/report.pdf");
        // An OK result with data hands the chosen file to the page's callback; a cancel hands it
        // null.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);

        chooseFile(chosen);
        shadowOf(main).receiveResult(other(Intent.ACTION_CHOOSER), Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        // A result that finds no file input waiting, as after the screen was recreated.
        fragment().onActivityResult(111, Activity.RESULT_CANCELED, null);
    }
}
