// Stand-in for the OK SDK, OK sign-in and the OK REST API, which the game brings: sign-in succeeds
// at once with a random token kept in SharedPreferences, and a request answers its own parameters
// with "method" and the signed-in user's "uid".
package ru.ok.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Odnoklassniki {

    private final SharedPreferences mPrefs;
    private OkTokenRequestListener mListener;

    private Odnoklassniki(Context context) {
        mPrefs = context.getSharedPreferences("OkSdk", Context.MODE_PRIVATE);
    }

    /**
     * This stub ignores appId, appSecret and appKey, which the real OK SDK uses to sign in and to
     * sign its REST calls.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        return new Odnoklassniki(context);
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        mListener = listener;
    }

    public void requestAuthorization(Context context, boolean oauthOnly, String... scopes) {
        if (!mPrefs.contains("uid")) {
            mPrefs.edit().putString("uid", String.valueOf(new Random().nextInt(Integer.MAX_VALUE))).commit();
        }
        issueToken();
    }

    public void refreshToken(Context context) {
        if (hasAccessToken()) {
            issueToken();
        } else {
            mListener.onError();
        }
    }

    private void issueToken() {
        String token = UUID.randomUUID().toString();
        mPrefs.edit().putString("token", token).commit();
        mListener.onSuccess(token);
    }

    public boolean hasAccessToken() {
        return mPrefs.contains("token");
    }

    public String getCurrentAccessToken() {
        return mPrefs.getString("token", null);
    }

    public void clearTokens(Context context) {
        mPrefs.edit().remove("token").remove("uid").commit();
    }

    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        if (!hasAccessToken()) {
            throw new IOException("no access token");
        }
        try {
            JSONObject reply = params == null ? new JSONObject() : new JSONObject(params);
            return reply.put("method", method).put("uid", mPrefs.getString("uid", null)).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
