/*
 * Signs a user in, either with email and password or through a demo login with nickname, email and
 * code, and reports to an OnLogInListener. Both execute methods post form fields to different URL
 * resources on the app-wide Volley queue. They share this object's single response handler, so
 * both endpoints must answer with the same JSON shape. onResponse pulls the token and a gender
 * flag from that JSON; any parse problem or request error becomes a failure tag.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRequest implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = "SignInRequest";

    private RequestQueue mRequestQueue;
    private SignInRequest.OnLogInListener mListener;
    private ApplicationController myApp;

    public SignInRequest(SignInRequest.OnLogInListener listener) {
        this.mListener = listener;
        myApp = ApplicationController.getInstance();
    }

    public void execute(final String email, final String password) {
        String url = ConstantsURL.BASE_API_URL + myApp.getString(R.string.url_device_login);

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();

        /* Add email, pass params to the request */
        Request<String> request = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Email", email);
                params.put("Password", password);
                return params;
            }
        };
        /* Execute request */
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    /**
     * Same flow as execute, differing only in the URL resource and the three form fields.
     */
    public void executeDemo(final String nickname, final String email, final String code) {
        String url = ConstantsURL.BASE_API_URL + myApp.getString(R.string.url_device_login_demo);

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();

        /* Add nickname, email, code params to the request */
        Request<String> request = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Nickname", nickname);
                params.put("Email", email);
                params.put("Code", code);
                return params;
            }
        };
        /* Execute request */
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    @Override
    public void onResponse(String response) {
        Utils.showLogError(TAG, "volley response done");
        try {
            // Token and Gender are both required keys. A non-JSON body or a missing key throws and
            // is reported as "500", the same tag used for an error with no server reply.
            JSONObject json = new JSONObject(response);
            String authToken = onGetAuthTokenFromResponse(json);
            boolean hasSelectedGender = onGetGenderFromResponse(json);

            mListener.onLogInSuccess(authToken, hasSelectedGender);
        } catch (JSONException e) {
            mListener.onLogInFailed("500");
        }
    }

    private String onGetAuthTokenFromResponse(final JSONObject json) throws JSONException {
        return json.getString("Token");
    }

    private boolean onGetGenderFromResponse(final JSONObject json) throws JSONException {
        // Android's getString coerces non-string values, so a numeric 1 in the JSON arrives here
        // as "1".
        String gender = json.getString("Gender");

        // Only "1" and "2" count as a chosen gender: "2" gives true, while "0" or "" gives false.
        return gender.equalsIgnoreCase("1") || gender.equalsIgnoreCase("2");
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // Offline reports "error_null". Otherwise a reply such as 401 reports "401", and a failure
        // with no reply reports "500".
        if (!Utils.isNetworkConnected()) {
            final String networkErrorTag = "error_null";
            mListener.onLogInFailed(networkErrorTag);
            return;
        }

        /* If error has the response */
        if (error.networkResponse != null) {
           String responseStatusCode = Integer.toString(error.networkResponse.statusCode);
           mListener.onLogInFailed(responseStatusCode);
           return;
        }

        final String logInErrorTag = "500";
        mListener.onLogInFailed(logInErrorTag);
    }

    public interface OnLogInListener {
         /**
          * authToken is the Token string, and hasSelectedGender is true only when Gender is "1" or
          * "2".
          */
         void onLogInSuccess(String authToken, boolean hasSelectedGender);
         void onLogInFailed(String errorTag);
    }
}
