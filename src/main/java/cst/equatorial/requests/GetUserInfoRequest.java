/*
 * Fetches user info with a GET that carries device data headers and reports to an
 * OnGetUserInfoListener in one of two modes. execute(boolean) records the mode in a field before
 * queuing the request, and execute() selects plain mode. When the response arrives, onResponse
 * reads that field to choose between handing back the Gender value and a plain success signal.
 * Errors become string tags.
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

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoRequest implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = "GetUserInfoRequest";

    private RequestQueue mRequestQueue;
    private GetUserInfoRequest.OnGetUserInfoListener mListener;
    private ApplicationController myApp;
    /**
     * Chosen on each execute call and read only when a response arrives, so the latest call
     * decides the mode for any response still pending on this instance.
     */
    private boolean isRequestForGender;

    public GetUserInfoRequest(GetUserInfoRequest.OnGetUserInfoListener listener) {
        this.mListener = listener;
        myApp = ApplicationController.getInstance();
    }

    public void execute() {
        execute(false);
    }

    public void execute(final boolean isRequestForGender) {
        this.isRequestForGender = isRequestForGender;
        String url = ConstantsURL.BASE_API_URL + myApp.getString(R.string.url_user_info);

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();

        StringRequest request = new StringRequest(Request.Method.GET, url, this, this) {
            @Override
            public Map<String, String> getHeaders() {
                // The headers are built by Utils.getDeviceDataMap each time Volley asks for them.
                return Utils.getDeviceDataMap();
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    @Override
    public void onResponse(String response) {
        Utils.showLogError(TAG, "volley response done");
        try {
            // Gender is read even outside gender mode, so a non-JSON body throws here in either
            // mode. A missing Gender key gives an empty gender, which counts as unknown.
            JSONObject json = new JSONObject(response);
            String userGender = json.optString("Gender");

            if (isRequestForGender) {
                mListener.onGetUserForGender(userGender);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached in plain mode and also after a JSON parse failure, so a malformed body in gender
        // mode still ends in onGetUserSuccess rather than onGetUserForGender.
        mListener.onGetUserSuccess();
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        Utils.showLogError(TAG, "Failed to make init request!");
        // Offline reports "error_null". Otherwise an HTTP reply such as 403 gives "403", and no
        // reply at all gives "500".
        if (!Utils.isNetworkConnected()) {
            final String networkErrorTag = "error_null";
            mListener.onGetUserFailed(networkErrorTag);
            return;
        }

        if (error.networkResponse != null) {
            String responseStatusCode = Integer.toString(error.networkResponse.statusCode);
            mListener.onGetUserFailed(responseStatusCode);
            return;
        }

        final String serverErrorTag = "500";
        mListener.onGetUserFailed(serverErrorTag);
    }

    public interface OnGetUserInfoListener {
         void onGetUserSuccess();
         void onGetUserForGender(String userGender);
         void onGetUserFailed(String errorTag);
    }
}
