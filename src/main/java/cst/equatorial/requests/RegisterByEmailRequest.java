/*
 * Creates an account by posting a JSON body built from a VRUser plus the email and password, and
 * reports to an OnRegisterByTokenListener. execute assembles the body first and queues the request
 * only if that succeeds. This object then receives the parsed JSON reply or the error. Unlike the
 * other requests, a server error is reported as the raw response body text rather than the status
 * code.
 */
package cst.equatorial.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cst.equatorial.ApplicationController;
import cst.equatorial.R;
import cst.equatorial.helpers.ConstantsURL;
import cst.equatorial.helpers.Utils;
import cst.equatorial.models.VRUser;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterByEmailRequest implements Response.Listener<JSONObject> , Response.ErrorListener {

        private static final String TAG = "RegisterByEmailRequest";

        private RequestQueue mRequestQueue;
        private RegisterByEmailRequest.OnRegisterByTokenListener mListener;
        private ApplicationController myApp;

    public RegisterByEmailRequest(RegisterByEmailRequest.OnRegisterByTokenListener listener) {
        this.mListener = listener;
        myApp = ApplicationController.getInstance();
    }

    public void execute(VRUser vrUser, final String email, final String password) {
        String url = ConstantsURL.BASE_API_URL + myApp.getString(R.string.url_register_by_token);


        JSONObject jsonParams = new JSONObject();
        try {
            // Android's org.json removes a key when it is put with null, so the body that is sent
            // has no ActivationToken entry at all.
            jsonParams.put("ActivationToken", null);

            JSONObject userSummary = new JSONObject();
            userSummary.put("FirstName", vrUser.getFirstName());
            userSummary.put("LastName", vrUser.getLastName());
            userSummary.put("AvatarName", vrUser.getNickname());
            userSummary.put("Password", password);
            userSummary.put("DateOfBirth", vrUser.getFormatedDate());
            userSummary.put("Email", email);

            jsonParams.put("UserSummary", userSummary);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure while building the body reports "500" synchronously and returns before
            // anything is queued.
            final String errorTag = "500";
            mListener.onRegisterByEmailFailed(errorTag);
            return;
        }

        /* Add request to the queue */
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();

        // JsonObjectRequest sends jsonParams as the request body and parses the reply as JSON; a
        // success reply that is not valid JSON reaches onErrorResponse instead of onResponse.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, jsonParams, this, this) {
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        mRequestQueue.add(request);
    }

    @Override
    public void onResponse(JSONObject response) {
        Utils.showLogError(TAG, "volley response done");
        mListener.onRegisterByEmailSuccess();
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        if (!Utils.isNetworkConnected()) {
            final String networkErrorTag = "error_null";
            mListener.onRegisterByEmailFailed(networkErrorTag);
            return;
        }

        // The offline check still comes first. Next, if the server sent a body, its bytes are
        // decoded as UTF-8 and passed on whole, for example a JSON error message, so listeners
        // receive text rather than a code. With no body the tag is "500".
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String errorString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            mListener.onRegisterByEmailFailed(errorString);
            return;
        }

        final String serverErrorTag = "500";
        mListener.onRegisterByEmailFailed(serverErrorTag);
    }

    public interface OnRegisterByTokenListener {
         void onRegisterByEmailSuccess();
         void onRegisterByEmailFailed(String errorTag);

    }

}
