/*
 * Registers a Firebase token with the API by posting it together with device data, and reports a
 * bare success or failure to an OnPostUserFirebaseTokenListener. A missing token fails at once
 * inside execute, without any network call. Otherwise the request goes on the app-wide Volley
 * queue and this object receives the callback. Neither the response body nor the error details are
 * passed on.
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

public class PostFirebaseTokenRequest implements Response.Listener<String>, Response.ErrorListener {

    private static final String TAG = "PostFbTokenRequest";

    private RequestQueue mRequestQueue;
    private PostFirebaseTokenRequest.OnPostUserFirebaseTokenListener mListener;
    private ApplicationController myApp;
    public PostFirebaseTokenRequest(PostFirebaseTokenRequest.OnPostUserFirebaseTokenListener listener) {
        this.mListener = listener;
        myApp = ApplicationController.getInstance();
    }

    public void execute(final String firebaseToken) {
        String url = ConstantsURL.BASE_API_URL + myApp.getString(R.string.url_device_register);

        // A null or empty token triggers onPostTokenFailed synchronously, before execute returns,
        // so callers must be ready to receive the callback during the call itself.
        if (firebaseToken == null || firebaseToken.isEmpty()) {
            mListener.onPostTokenFailed();
            return;
        }

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();

        Request<String> request = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("FirebaseToken", firebaseToken);
                // The device data travels twice: once as the DeviceData form field here and again
                // as the headers from getDeviceDataMap.
                params.put("DeviceData", Utils.getDeviceData());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return Utils.getDeviceDataMap();
            }

        };

        // Same retry policy as the other requests: a 5000 ms timeout, then one retry with the
        // timeout doubled to 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    @Override
    public void onResponse(String response) {
        mListener.onPostTokenSuccess();
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        mListener.onPostTokenFailed();
    }

    public interface OnPostUserFirebaseTokenListener {
         void onPostTokenSuccess();
         void onPostTokenFailed();
    }
}
