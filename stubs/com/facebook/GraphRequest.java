// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers the stand-in account's
// id and e-mail (Facebook's Graph API can't be reached here).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Unlike the SDK, it never calls Facebook's Graph API: the JSON holds only the token's id and
     * email, and the GraphResponse is empty.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("id", token.getUserId());
            me.put("email", token.email);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
