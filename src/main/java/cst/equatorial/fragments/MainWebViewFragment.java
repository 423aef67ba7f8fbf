/*
 * Hosts a WebView that shows the app's web site to a signed-in user, keeps the stored auth token
 * in step with the page's local storage, and passes camera or file picks back to the page.
 * onCreateView finds the views and calls setUpWebView, which sends the user to login when no token
 * is stored. Otherwise it picks the start URL and runs a session script whose callback either
 * loads the page or first asks the server for the user's gender. After each fully loaded page, the
 * stored token is compared with what the page holds: a mismatch writes it and reloads, and a match
 * hides progress and registers a Firebase messaging token. The flags isLocalStorageOpenToWrite,
 * isGenderFound and canCheckUser coordinate these asynchronous callbacks, and progress and alerts
 * go through the OnActivityAlert callback handed to newInstance.
 */
package cst.equatorial.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import cst.equatorial.ApplicationController;
import cst.equatorial.R;
import cst.equatorial.activities.LoginActivity;
import cst.equatorial.helpers.ConstantsURL;
import cst.equatorial.helpers.Utils;
import cst.equatorial.helpers.UtilsPrefs;
import cst.equatorial.interfaces.OnActivityAlert;
import cst.equatorial.requests.GetUserInfoRequest;
import cst.equatorial.requests.PostFirebaseTokenRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MainWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final int REQUEST_SELECT_FILE = 100;

    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * One code serves two flows: the permission request made by the file chooser and the chooser
     * activity itself, so onRequestPermissionsResult and onActivityResult both test for it.
     */
    private static final int REQUEST_CAMERA         = 111;
    private static final int REQUEST_NOTIFICATIONS  = 115;

    /**
     * Compared by exact string equality with each request URL in shouldInterceptRequest, so a
     * request with an added query string or a trailing slash will not match. It is built when the
     * fragment object is constructed, so the ApplicationController instance must already exist by
     * then.
     */
    private final String LOG_OUT_URL = ConstantsURL.BASE_API_URL
            + ApplicationController.getInstance().getString(R.string.url_device_logout);

    /*****************************************
     * When set, the auth token is checked
     * against the page's local storage once
     * the page has finished loading
    ******************************************/
    private boolean isLocalStorageOpenToWrite = false;
    private ValueCallback<Uri> mUM, mUploadMessage;
    /**
     * The page's pending file-chooser callback, at most one at a time; it is answered and cleared
     * in onActivityResult.
     */
    private ValueCallback<Uri[]> mUMA;
    /**
     * The "file:"-prefixed absolute paths of the last capture files, used by onActivityResult as
     * the result when the returned intent carries no data Uri.
     */
    private String mCMVideo, mCMImage;

    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Overlay that onHideProgress sets to GONE whenever progress is hidden.
     */
    private View v_hide_webview;

    private WebView wv_main;
    private AlertDialog mInternetAlert;
    private OnActivityAlert mAlertCallback;

    private SwipeRefreshLayout str_webview;

    private String imageFilePath;

    /**
     * The page onLoadWebURL opens: PUBLIC_URL once the gender is known, PUBLIC_URL_GENDER
     * otherwise; setUpMainUrl and onGetUserForGender both assign it.
     */
    private String URL_MAIN = ConstantsURL.PUBLIC_URL;
    /**
     * Decides whether a refresh or the session-script callback loads the page directly or goes
     * through onCheckUser first; it also selects which GetUserInfoRequest.execute variant is used.
     */
    private boolean isGenderFound = false;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; the grant result is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> { });
    /**
     * canCheckUser lets only one user-info request run at a time: onCheckUser clears it and each
     * listener callback sets it back.
     */
    private boolean isFBTokenRegistering = false, canCheckUser = true;

    /**
     * The callback lives only in a field, so a fragment the system recreates through its
     * no-argument constructor starts with mAlertCallback null; each use of that field in this
     * class checks for null first.
     */
    public static Fragment newInstance(OnActivityAlert mCallback) {
        MainWebViewFragment mFragment = new MainWebViewFragment();
        mFragment.onSetActivityAlertCallback(mCallback);
        return mFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_web_view, container, false);

        initViews(view);

        /** Set Up WebView **/
        setUpWebView();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseWebview();
    }

    private void onPauseWebview() {
        // pauseTimers is process-wide and pauses JavaScript timers for every WebView in the app,
        // so onResume must call resumeTimers to undo it.
        if (wv_main != null)
            wv_main.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeWebView();
    }

    private void onResumeWebView() {
        if (wv_main != null)
            wv_main.resumeTimers();
    }

    private void onGoToLogIn() {
        // Does nothing while detached, because the toast, the new activity and finish all need the
        // host activity.
        if ((getActivity() == null)) return;

        UtilsPrefs.onResetTokens();
        // The WebView is stopped and destroyed before the host finishes, so no load or timer keeps
        // running while LoginActivity starts.
        onDestroyWebView();
        Toast.makeText(getActivity(),
                getString(R.string.toast_disconnected), Toast.LENGTH_SHORT).show();
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    /******************************************
     * Goes back in the WebView history if
     * possible; returns whether it did
     *
     ******************************************/
    public boolean onFireGoBack() {
        if (wv_main == null) return false;

        if (wv_main.canGoBack()) {
            wv_main.goBack();
            return true;
        }

        return false;
    }

    private void initViews(View view) {
        wv_main         = view.findViewById(R.id.wv_main);

        v_hide_webview  = view.findViewById(R.id.v_hide_webview);
        str_webview     = view.findViewById(R.id.str_webview);

        // requireActivity throws when detached, which cannot happen during onCreateView, the only
        // caller.
        str_webview.setColorSchemeColors(
                ContextCompat.getColor(requireActivity(), R.color.colorAccent));
        // Registering the fragment routes every swipe gesture to onRefresh.
        str_webview.setOnRefreshListener(this);
    }

    private void onDestroyWebView() {
        if (wv_main == null) return;

        // The order is stop loading, pause timers, then destroy, so no load is in progress when
        // the view is released.
        wv_main.stopLoading();
        wv_main.pauseTimers();
        wv_main.destroy();
    }

    public void onSetActivityAlertCallback(OnActivityAlert mCB) {
        this.mAlertCallback = mCB;
    }

    private void setUpWebView() {
        String authToken = UtilsPrefs.onGetAuthTokenFromPrefs();

        // A missing or empty token leaves for login before any client, setting or URL is applied
        // to the WebView.
        if (authToken == null || authToken.isEmpty()) {
            onGoToLogIn();
            return;
        }

        // Must run before the session script, because that script's callback reads isGenderFound
        // to choose between loading and checking the user.
        setUpMainUrl();

        // Firstly we need to start the loading process!
        onActivateLocalStorageForWriting();
        // evaluateJavascript answers asynchronously, and loadUrl is only reached from that
        // callback, so the clients and settings applied below are in place before the first page
        // load.
        onSetLocalDataMobileSessionToken();
        // Firstly we set the WebChromeClient:
        wv_main.setWebChromeClient(onGetWebChromeClient());
        // Set the View Client
        wv_main.setWebViewClient(onGetWebViewClient());
        // Set Up the WebSettings!
        onSetUpWebSettings();
    }

    /****************************************************
     * Picks the main URL depending on whether the
     * gender was already known at sign in
     *
     ****************************************************/
    private void setUpMainUrl() {
        // Without a host activity there is no intent to read, so gender counts as found and the
        // default PUBLIC_URL stays.
        if (getActivity() == null) {
            isGenderFound = true;
            return;
        }

        // A missing signin_gender extra reads as false, which selects PUBLIC_URL_GENDER and routes
        // the first load through onCheckUser.
        isGenderFound = getActivity().getIntent().getBooleanExtra("signin_gender", false);

        if (isGenderFound)  URL_MAIN = ConstantsURL.PUBLIC_URL;
        else                URL_MAIN = ConstantsURL.PUBLIC_URL_GENDER;
    }

    private void onLoadWebURL() {
        // When offline, onHideProgress also stops a running swipe spinner before the alert is
        // shown, and nothing is loaded.
        if (!Utils.isNetworkConnected()) {
            onHideProgress();
            showInternetAlert();
            return;
        }

        onShowProgress();
        // Re-arming the flag makes the next fully finished page run the token comparison once;
        // onPageFinished clears it again.
        onActivateLocalStorageForWriting();
        wv_main.loadUrl(URL_MAIN);
    }


    @Override
    public void onRefresh() {
        // With the gender known a swipe simply reloads; otherwise it asks the server again, and
        // onGetUserForGender then loads the matching URL.
        if (isGenderFound)  onLoadWebURL();
        else                onCheckUser();
    }

    private WebChromeClient onGetWebChromeClient() {
        return new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Utils.showLogError("MyApplication", m.message() + " -- From line "
                        + m.lineNumber() + " of "
                        + m.sourceId() );
                // Any console error from the page triggers a user check; canCheckUser keeps
                // repeated errors from starting a second request while one is pending.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    onCheckUser();
                } else if (m.message().equalsIgnoreCase("VRUser is trying to log out")) {
                    onShowProgress();
                }
                return super.onConsoleMessage(m);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                List<String> allPermissions = new ArrayList<>();

                allPermissions.add(Manifest.permission.CAMERA);

                // Below Android Q the storage permissions are required as well; from Q on only
                // CAMERA is checked.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    allPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    allPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                String[] mAllPermissions = allPermissions.toArray(new String[0]);
                // Returning false tells the WebView no chooser was shown and filePathCallback is
                // not kept, so after granting, the user has to tap the page's file input again.
                if(!hasPermissions(mAllPermissions)){
                    requestPermissions(mAllPermissions, REQUEST_CAMERA);
                    return false;
                }

                // An earlier pending callback is answered with null before being replaced, since
                // each callback the WebView hands over must be answered.
                if(mUMA != null){
                    mUMA.onReceiveValue(null);
                }
                mUMA = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // On a device without any camera the capture intent is kept but gets no output
                // Uri.
                if (requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCMImage);
                    } catch (IOException ex) {
                        Log.e("ContentValues", "Image file creation failed", ex);
                    }

                    if (photoFile != null) {
                        // The "file:" path is what onActivityResult hands back to the page, while
                        // the camera app receives a content Uri; getUriForFile throws
                        // IllegalArgumentException when the authority names no FileProvider the
                        // app declares.
                        mCMImage = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(requireActivity().getApplicationContext(),
                                        "cst.equatorial.provider", photoFile));
                    } else {
                        // A null here removes both capture choices, because the array below is
                        // only filled when both intents exist.
                        takePictureIntent = null;
                    }
                }


                /** Video file **/
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Caps recordings at 60 seconds.
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                // resolveActivity returns null when no app can record video; the intent is then
                // kept without an output file.
                if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the video should go
                    File videoFile = null;
                    try {
                        videoFile = createVideoFile();
                        takeVideoIntent.putExtra("VideoPath", mCMVideo);
                    } catch (IOException ex) {
                        Log.e("ContentValues", "Video file creation failed", ex);
                    }
                    // Continue only if the File was successfully created
                    if (videoFile != null) {
                        mCMVideo = "file:" + videoFile.getAbsolutePath();
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(requireActivity().getApplicationContext(),
                                        "cst.equatorial.provider", videoFile));
                    } else {
                        takeVideoIntent = null;
                    }
                }


                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");


                Intent[] intentArray;
                // If either capture intent is null the chooser offers only the content picker,
                // which accepts any MIME type.
                if (takePictureIntent != null && takeVideoIntent != null)
                    intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
                else
                    intentArray = new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // The pick comes back through onActivityResult under REQUEST_CAMERA.
                startActivityForResult(chooserIntent, REQUEST_CAMERA);

                return true;
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA: {

                // Counts as granted only when every entry is granted; an empty array, which a
                // cancelled request produces, stays false. Example: [GRANTED, DENIED] sets true,
                // then false, and breaks out as denied.
                boolean isPermissionGranted = false;

                // If request is canceled, result arrays are empty.
                if (grantResults.length > 0) {
                    for (int currentResult : grantResults) {
                        if (currentResult == PackageManager.PERMISSION_GRANTED) {
                            isPermissionGranted = true;
                        } else {
                            isPermissionGranted = false;
                            break;
                        }
                    }
                }

                if (isPermissionGranted) {
                    Toast.makeText(getActivity(), getString(R.string.all_permissions_done), Toast.LENGTH_SHORT).show();
                } else {
                    // Permission denied: offer to open the app settings
                    if (mAlertCallback == null) return;

                    // On denial the host shows an alert whose confirm action opens this app's
                    // system settings page.
                    mAlertCallback.showAlert(getString(R.string.all_permission_needed),
                            getString(R.string.go_to_settings), getString(R.string.cancel), () -> {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(i);
                            }, false);
                }
            }
        }
    }

    private WebViewClient onGetWebViewClient() {
        return new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs for every resource request on a WebView worker thread, not the UI thread;
                // showInternetAlert posts its UI work through runOnUiThread. Returning null lets
                // the WebView load each resource normally, so this only observes.
                Utils.showLogError("shouldInterceptRequest", request.getUrl().toString());
                if (request.getUrl().toString().equals(LOG_OUT_URL)) {
                    onShowProgress();
                } else if (!Utils.isNetworkConnected()) {
                    showInternetAlert();
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String token = UtilsPrefs.onGetAuthTokenFromPrefs();

                // Only an empty stored token sends the user to login here; a null token passes
                // this check.
                if (Objects.equals(token, "")) {
                    onGoToLogIn();
                    return;
                }

                int progress = wv_main.getProgress();
                // The comparison runs only when a load armed the flag and the view reports full
                // progress; clearing the flag first keeps it to one comparison per armed load.
                if (isLocalStorageOpenToWrite && progress == 100) {
                    onDeactivateLocalStorageForWriting();
                    onGetLocalDataAuthToken(token);
                }

                // Checked after every finished page; the launcher is started only while
                // POST_NOTIFICATIONS is not granted, and only on Android 13 or higher.
                askNotificationPermission();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // HTTP(S) links starting with neither site prefix open in an outside app through
                // ACTION_VIEW and return true, so the WebView skips them; site links and every
                // other scheme return false and load in place.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    if(!url.startsWith(ConstantsURL.PUBLIC_URL) && !url.startsWith(ConstantsURL.PUBLIC_SECURE_URL)){
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                }

                return false;

            }

        };
    }

    /************************************************
     * Initialize the Settings of the WebView
     *
     ***********************************************/
    @SuppressLint("SetJavaScriptEnabled")
    private void onSetUpWebSettings() {
        /** Set the JavaScript  Internal Storage  **/
        WebSettings mWebSettings = wv_main.getSettings();
        // JavaScript is on because the token and session scripts are run through
        // evaluateJavascript.
        mWebSettings.setJavaScriptEnabled(true);

        mWebSettings.setAllowFileAccess(true);

        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setMediaPlaybackRequiresUserGesture(true);
        // Compatibility mode lets a secure page load some insecure subresources, such as images,
        // while still blocking others.
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        wv_main.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        /** Enable HTML5-Info **/
        try {
            Log.d("ContentValues", "Enabling HTML5-Features");
            // All six calls share one try, so the first method that is missing or throws skips the
            // rest; failures are only logged.
            Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
            m1.invoke(mWebSettings, Boolean.TRUE);

            Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
            m2.invoke(mWebSettings, Boolean.TRUE);

            Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
            m3.invoke(mWebSettings, "/data/data/" + getActivity().getPackageName() + "/databases/");

            Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
            // 1024*1024*8 is 8,388,608 bytes; invoke unboxes the Integer and widens it to the long
            // parameter.
            m4.invoke(mWebSettings, 1024*1024*8);

            Method m5 = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
            m5.invoke(mWebSettings, "/data/data/" + getActivity().getPackageName() + "/cache/");

            Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
            m6.invoke(mWebSettings, Boolean.TRUE);
            Log.d("ContentValues", "Enabled HTML5-Features");
        } catch (NoSuchMethodException e) {
            Utils.showLogError("ContentValues", "Reflection fail", e);
        } catch (InvocationTargetException e) {
            Utils.showLogError("ContentValues", "Reflection fail", e);
        } catch (IllegalAccessException e) {
            Utils.showLogError("ContentValues", "Reflection fail", e);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        // The app-specific Pictures folder; if getExternalFilesDir returns null, createTempFile
        // falls back to the system temp directory.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        imageFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    private File createVideoFile() throws IOException
    {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "video_" + timeStamp + "_";
        // Unlike images, videos go to the shared public Movies directory.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File videoFile = File.createTempFile(videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );
        return videoFile;
    }

    private boolean hasPermissions(String ... permissions) {
        // A detached fragment or null list counts as all granted; otherwise the first missing
        // permission returns false.
        if (getActivity() == null || permissions == null) return true;

        for (String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }


    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri[] results = null;

        // A returned data Uri, from the file picker, wins. Otherwise the camera output path is
        // used, with the photo taken ahead of the video. Cancelling or any other outcome still
        // sends null to a pending callback, so the page's file input works again.
        if (mUMA == null) {
            return;
        }
        // A result for any other request code, or one that is not RESULT_OK, leaves results null.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA) {
            if (data != null && data.getData() != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            } else {
                if (mCMImage != null) {
                    Uri uri = Uri.parse(mCMImage);
                    results = new Uri[]{uri};
                } else if (mCMVideo != null) {
                    Uri uri = Uri.parse(mCMVideo);
                    results = new Uri[]{uri};
                }
            }
        }
        mUMA.onReceiveValue(results);
        mUMA = null;
    }

    private void onActivateLocalStorageForWriting() {
        this.isLocalStorageOpenToWrite = true;
    }

    private void onDeactivateLocalStorageForWriting() {
        this.isLocalStorageOpenToWrite = false;
    }

    private synchronized void onGetLocalDataAuthToken(final String newSavePrefsToken) {
        // evaluateJavascript returns its value JSON-encoded, so a JavaScript string comes back
        // quoted; token abc is compared as "abc" with its quotes.
        final String tokenToSavePrefs = "\"" + newSavePrefsToken + "\"";
        String mScript = ConstantsURL.onGetScriptLocalDataREAD();

        wv_main.evaluateJavascript(mScript, result -> {
            // A null result re-arms the flag and becomes "", which never equals the quoted token,
            // so the write path runs.
            if (result == null || result.equals("null"))
            {
                onActivateLocalStorageForWriting();
                result            = "";
            }

            // On a mismatch the token is written and the page reloads; the next finished page
            // compares again, and only a match hides progress and registers the messaging token.
            if (!tokenToSavePrefs.equals(result)) {
                onSetLocalDataAuthToken(newSavePrefsToken);
                return;
            }

            onHideProgress();
            onRegisterToken(newSavePrefsToken);
        });

    }

    private synchronized void onSetLocalDataAuthToken(String newToken) {
        // Whatever the write script returns, the page is reloaded, and onLoadWebURL re-arms the
        // flag for the next comparison.
        wv_main.evaluateJavascript(ConstantsURL.onGetScriptLocalDataWRITE(newToken), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                onLoadWebURL();
            }
        });
    }

    private synchronized void onSetLocalDataMobileSessionToken() {
        // The script's result is ignored; its callback only decides between loading and checking
        // the user.
        wv_main.evaluateJavascript(ConstantsURL.onGetScriptLocalDataMobileSessionWRITE(),
                value -> {
                    if (isGenderFound)  onLoadWebURL();
                    else                onCheckUser();
                });
    }


    private void onRegisterToken(String token) {
        if (token == null || token.isEmpty()) {
            isFBTokenRegistering = false;
            return;
        }

        // The auth token is saved before the messaging token is fetched, so it is kept even when
        // that fetch or post fails.
        UtilsPrefs.onSaveAuthTokenToPrefs(token);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(newFBToken -> {
            // A null messaging token ends registration without posting.
            if (newFBToken == null) {
                isFBTokenRegistering = false;
                return;
            }

            // Update the token
            new PostFirebaseTokenRequest(
                    onGetListenerUpdateFirebaseToken(newFBToken))
                    .execute(newFBToken);
        });
    }

    private PostFirebaseTokenRequest.OnPostUserFirebaseTokenListener onGetListenerUpdateFirebaseToken(String tokenToSave) {
        return new PostFirebaseTokenRequest.OnPostUserFirebaseTokenListener() {

            @Override
            public void onPostTokenSuccess() {
                isFBTokenRegistering = false;
                // Success stores the posted token in prefs; failure removes any stored one.
                UtilsPrefs.onSaveFirebaseTokenToPrefs(tokenToSave);
            }

            @Override
            public void onPostTokenFailed() {
                isFBTokenRegistering = false;
                UtilsPrefs.onRemoveFirebaseTokenFromPrefs();
            }
        };
    }


    private synchronized void onCheckUser() {
        // Returns at once while a request is pending; every listener callback below sets the flag
        // back.
        if (!canCheckUser) return;

        canCheckUser = false;

        onShowProgress();

        if (isGenderFound) {
            // Runs with no argument when the gender is known and with true otherwise; which
            // listener method answers is decided inside GetUserInfoRequest.
            new GetUserInfoRequest(getUserInfoListener()).execute();
        } else {
            new GetUserInfoRequest(getUserInfoListener()).execute(true);
        }
    }

    private GetUserInfoRequest.OnGetUserInfoListener getUserInfoListener() {
        return new GetUserInfoRequest.OnGetUserInfoListener() {

            @Override
            public void onGetUserSuccess() {
                onHideProgress();
                canCheckUser = true;
            }

            @Override
            public void onGetUserFailed(String message) {
                onHideProgress();
                canCheckUser = true;
                // Offline shows the connection alert; online, a failure means the session is
                // treated as invalid and the user goes to login.
                if (!Utils.isNetworkConnected()) showInternetAlert();
                else                             onGoToLogIn();
            }

            @Override
            public void onGetUserForGender(String gender) {
                canCheckUser = true;
                // Only "1" or "2", ignoring case, count as known; any other value, such as "0",
                // keeps the gender page. Either way the chosen URL loads at once.
                if (gender.equalsIgnoreCase("1") || gender.equalsIgnoreCase("2")) {
                    URL_MAIN = ConstantsURL.PUBLIC_URL;
                    isGenderFound = true;
                } else {
                    URL_MAIN = ConstantsURL.PUBLIC_URL_GENDER;
                    isGenderFound = false;
                }
                onLoadWebURL();
            }
        };
    }

    private void onShowProgress() {
        // While the swipe spinner is showing, no dialog is added on top of it.
        if (str_webview.isRefreshing()) return;

        if (mAlertCallback == null) return;

        mAlertCallback.showProgressDialog();
    }

    private void onHideProgress() {
        v_hide_webview.setVisibility(View.GONE);

        // Mirrors onShowProgress: when the spinner is active only it is stopped, since no dialog
        // was opened during the refresh.
        if (str_webview.isRefreshing()) {
            str_webview.setRefreshing(false);
            return;
        }

        if (mAlertCallback == null) return;

        mAlertCallback.hideProgressDialog();
    }

    private synchronized void showInternetAlert() {
        // The first call only builds the alert; later calls show the stored dialog again if it is
        // not already on screen.
        if (mInternetAlert == null) {
            getInternetAlert();
        } else if (!mInternetAlert.isShowing()) {
            // runOnUiThread is needed because shouldInterceptRequest calls this from a worker
            // thread.
            requireActivity().runOnUiThread(() -> {
                onHideProgress();
                mInternetAlert.show();
            });
        }
    }

    private void getInternetAlert() {
        if (getActivity() == null) return;

        // The dialog returned by showAlert is stored on the UI thread; with no host or no callback
        // mInternetAlert stays null, so the next call tries to build it again.
        getActivity().runOnUiThread(() -> {
            onHideProgress();
            if (mAlertCallback == null) return;
            mInternetAlert = mAlertCallback.showAlert(getString(R.string.no_internet_connection), getString(R.string.alert_ok), false);
        });
    }
}
