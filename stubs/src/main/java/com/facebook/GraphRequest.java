// Stand-in for the Facebook Android SDK (sign-in service, not served here): Graph requests, answered from the token's own user.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final String mGraphPath;
    private final Callback mCallback;
    private final GraphJSONObjectCallback mMeCallback;
    private HttpMethod mHttpMethod = HttpMethod.GET;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, String graphPath, Callback callback, GraphJSONObjectCallback meCallback) {
        mToken = token;
        mGraphPath = graphPath;
        mCallback = callback;
        mMeCallback = meCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", null, callback);
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String graphPath, Callback callback) {
        return new GraphRequest(token, graphPath, callback, null);
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        // The method is stored but never read, so a POST or DELETE gets the same answer as a read,
        // unlike the Graph API.
        mHttpMethod = httpMethod;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        JSONObject result = null;
        FacebookRequestError error = null;
        try {
            if (mToken == null) {
                error = new FacebookRequestError("An active access token must be used to query information about the current user.");
            } else if (mToken.isExpired()) {
                error = new FacebookRequestError("Error validating access token: The session is invalid because the user logged out.");
            } else {
                result = answer();
                if (result == null) {
                    error = new FacebookRequestError("Unknown path components: " + mGraphPath);
                }
            }
        } catch (JSONException e) {
            error = new FacebookRequestError(e.getMessage());
        }
        GraphResponse response = new GraphResponse(result == null ? null : result.toString(), error);
        if (mMeCallback != null) {
            mMeCallback.onCompleted(result, response);
        } else if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    private JSONObject answer() throws JSONException {
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        JSONObject user = new JSONObject();
        if (path.equals("me")) {
            String fields = mParameters == null ? null : mParameters.getString("fields");
            // Without a fields parameter only id is returned here, whereas the Graph API's default
            // for me also includes name.
            for (String field : (fields == null ? "id" : fields).split(",")) {
                if (field.trim().equals("id")) {
                    user.put("id", mToken.getUserId());
                } else if (field.trim().equals("email") && mToken.getEmail() != null) {
                    user.put("email", mToken.getEmail());
                }
            }
            return user;
        }
        if (path.equals("me/ids_for_business")) {
            user.put("id", mToken.getUserId());
            return new JSONObject().put("data", new JSONArray().put(user));
        }
        // Any other path ends in an error here instead of being sent to the Graph API.
        return null;
    }
}
