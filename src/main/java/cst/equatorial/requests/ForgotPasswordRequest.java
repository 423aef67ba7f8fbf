/*
 * Sends a password-reset request for an email address to the API through the app-wide Volley queue
 * and reports the outcome to an OnForgotPasswordListener. execute builds the URL from the base
 * address plus a string resource and posts the email as a form field. This object then receives
 * Volley's success or error callback. The response body is ignored, and errors are turned into a
 * string tag for the listener.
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

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordRequest implements Response.Listener<String>, Response.ErrorListener {

        private static final String TAG = "ForgotPasswordRequest";

        private RequestQueue mRequestQueue;
        private ForgotPasswordRequest.OnForgotPasswordListener mListener;
        private ApplicationController myApp;

        public ForgotPasswordRequest(ForgotPasswordRequest.OnForgotPasswordListener listener) {
            this.mListener = listener;
            myApp = ApplicationController.getInstance();
        }

    public void execute(final String email) {
        String url = ConstantsURL.BASE_API_URL + myApp.getString(R.string.url_forgot_password);

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();

        Request<String> request = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Email", email);
                return params;
            }
        };

        // The first attempt times out after 5000 ms and one retry is allowed; with a backoff
        // multiplier of 1 Volley doubles the timeout, so the retry waits up to 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    @Override
    public void onResponse(String response) {
        Utils.showLogError(TAG, "volley response done");
        mListener.onForgotPassSuccess();
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // Connectivity is checked before the HTTP status, so an offline device always reports
        // "error_null" even if a status came back. Otherwise a 404 reply becomes "404", and an
        // error with no response at all falls back to "500".
        if (!Utils.isNetworkConnected()) {
            final String networkErrorTag = "error_null";
            mListener.onForgotPassFailed(networkErrorTag);
            return;
        }

        if (error.networkResponse != null) {
            String responseStatusCode = Integer.toString(error.networkResponse.statusCode);
            mListener.onForgotPassFailed(responseStatusCode);
            return;
        }

        final String forgotPasswordErrorTag = "500";
        mListener.onForgotPassFailed(forgotPasswordErrorTag);
    }

    public interface OnForgotPasswordListener {
         void onForgotPassSuccess();
         void onForgotPassFailed(String errorTag);
    }

}
