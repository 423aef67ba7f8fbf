/*
 * Logs out on the server with a POST whose only content is the device data headers, and reports to
 * an OnPostLogOutListener. execute queues the request on the app-wide Volley queue, and this
 * object receives the callback. On success it calls UtilsPrefs.onResetTokens before notifying the
 * listener. Failures skip that call and are reported as string tags.
 */
package cst.equatorial.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import cst.equatorial.ApplicationController;
import cst.equatorial.R;
import cst.equatorial.helpers.ConstantsURL;
import cst.equatorial.helpers.Utils;
import cst.equatorial.helpers.UtilsPrefs;

import java.util.HashMap;
import java.util.Map;

public class PostLogOutRequest implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = "PostLogOutRequest";

    private RequestQueue mRequestQueue;
    private PostLogOutRequest.OnPostLogOutListener mListener;
    private ApplicationController myApp;

    public PostLogOutRequest(PostLogOutRequest.OnPostLogOutListener logOutListener) {
        this.mListener = logOutListener;
        myApp = ApplicationController.getInstance();

    }

    public void execute() {
        String url = ConstantsURL.BASE_API_URL + myApp.getString(R.string.url_user_logout);

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();


        Request<String> request = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            protected Map<String, String> getParams() {
                // An empty param map sends an empty form body, so the request's content is the
                // headers alone.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return Utils.getDeviceDataMap();
            }
        };
        /* Execute request */
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    @Override
    public void onResponse(String response) {
        Utils.showLogError(TAG, "volley response done");
        // Runs before the listener, so code reacting to onLogOutSuccess already sees the reset;
        // the error path never calls it.
        UtilsPrefs.onResetTokens();
        mListener.onLogOutSuccess();
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // Offline gives "error_null", an HTTP reply such as 401 gives "401", and anything else
        // gives "500".
        if (!Utils.isNetworkConnected()) {
            final String networkErrorTag = "error_null";
            mListener.onLogOutFailed(networkErrorTag);
            return;
        }

        /* If error has the response */
        if (error.networkResponse != null) {
            String responseStatusCode = Integer.toString(error.networkResponse.statusCode);
            mListener.onLogOutFailed(responseStatusCode);
            return;
        }

        final String serverErrorTag = "500";
        mListener.onLogOutFailed(serverErrorTag);
    }

    public interface OnPostLogOutListener {
         void onLogOutSuccess();
         void onLogOutFailed(String errorTag);
    }
}
