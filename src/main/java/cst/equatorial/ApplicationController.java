/*
 * Holds the process-wide instance, one private preferences file and a Volley queue that is built
 * lazily, and starts Branch and Firebase when the process starts. getInstance returns null until
 * onCreate has run. The queue is created on the first getRequestQueue call and reused after that.
 */
package cst.equatorial;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

import io.branch.referral.Branch;

/**
 * The app's Application: the one prefs file and Volley queue, and the libraries started before
 * StartActivity runs.
 */
public class ApplicationController extends Application {

    private static final String PREFS_NAME = "equatorial_prefs";

    private static ApplicationController mInstance;
    private RequestQueue mRequestQueue;

    public static synchronized ApplicationController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Branch.getAutoInstance(this);
        FirebaseApp.initializeApp(this);
    }

    public SharedPreferences getMyAppPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The application context is passed, so the queue lives as long as the process rather
            // than any one screen.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }
}
