/*
 * Asks the API with a GET whether a registration token is valid and reports the result to an
 * OnRegisterTokenStatusListener. execute stores the token, puts it into the URL resource using the
 * supplied Context and queues the request on the app-wide Volley queue. Success hands the stored
 * token back to the listener, and failures are mapped to a string tag.
 */
package cst.equatorial.requests;

import android.content.Context;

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

public class GetRegisterTokenStatusRequest implements Response.Listener<String>,
                                                      Response.ErrorListener {

        private static final String TAG = "RegisterTokenStatus";

        private RequestQueue mRequestQueue;
        private GetRegisterTokenStatusRequest.OnRegisterTokenStatusListener mListener;
        private ApplicationController myApp;
        /**
         * Set by execute so that onResponse can return it. It holds the token from the latest
         * execute call, so if two checks are in flight on one instance, both successes report the
         * later token.
         */
        private String token;


        public GetRegisterTokenStatusRequest(GetRegisterTokenStatusRequest.OnRegisterTokenStatusListener listener) {
            this.mListener = listener;
            myApp = ApplicationController.getInstance();
        }

    public void execute(final String token, Context context) {
        this.token = token;
        // getString with an argument formats the resource, so the token lands wherever the
        // url_check_token resource places its format specifier.
        final String url = ConstantsURL.BASE_API_URL + context.getString(R.string.url_check_token,  token);

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();

        Request<String> request = new StringRequest(Request.Method.GET, url, this, this) {
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    @Override
    public void onResponse(String response) {
        Utils.showLogError(TAG, "volley response done");
        mListener.onCheckTokenSuccess(token);
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // Same tag order as the other requests: "error_null" when offline, otherwise the HTTP
        // status code such as "401", otherwise "500" when no response came back.
        if (!Utils.isNetworkConnected()) {
            final String networkErrorTag = "error_null";
            mListener.onCheckTokenFailed(networkErrorTag);
            return;
        }

        /* If error has the response */
        if (error.networkResponse != null) {
            final String responseStatusCode = Integer.toString(error.networkResponse.statusCode);
            mListener.onCheckTokenFailed(responseStatusCode);
            return;
        }

        final String serverErrorTag = "500";
        mListener.onCheckTokenFailed(serverErrorTag);
    }

    public interface OnRegisterTokenStatusListener {
         void onCheckTokenSuccess(String token);
         void onCheckTokenFailed(String errorTag);
    }

}
