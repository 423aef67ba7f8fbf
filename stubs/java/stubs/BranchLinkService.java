/*
 * Stand-in for the Branch link service (an attribution service, not rebuilt here): installed as
 * the SDK's network layer, it holds the links it was given with their params and answers the
 * SDK's install/open calls with the params of the link the app was opened with, or none.
 */
package stubs;

import io.branch.referral.Branch;
import io.branch.referral.network.BranchRemoteInterface;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchLinkService extends BranchRemoteInterface {

    private final Map<String, JSONObject> links = new ConcurrentHashMap<>();

    public static BranchLinkService install() {
        BranchLinkService service = new BranchLinkService();
        Branch.getInstance().setBranchRemoteInterface(service);
        return service;
    }

    /** A link (the URI the app is opened with) and the params it carries. */
    public void addLink(String uri, JSONObject params) {
        links.put(uri, params);
    }

    @Override
    public BranchResponse doRestfulGet(String url) {
        return new BranchResponse("{}", 200);
    }

    @Override
    public BranchResponse doRestfulPost(String url, JSONObject payload) {
        if (!url.endsWith("/v1/install") && !url.endsWith("/v1/open")) {
            return new BranchResponse("{}", 200);
        }
        String uri = payload.optString("external_intent_uri");
        JSONObject params = links.get(uri);
        try {
            JSONObject reply = new JSONObject()
                    .put("session_id", UUID.randomUUID().toString())
                    .put("randomized_bundle_token", UUID.randomUUID().toString())
                    .put("randomized_device_token", UUID.randomUUID().toString())
                    .put("link", params == null ? "" : uri)
                    .put("data", params == null ? "{}" : params.toString());
            return new BranchResponse(reply.toString(), 200);
        } catch (JSONException e) {
            return new BranchResponse("{}", 500);
        }
    }
}
