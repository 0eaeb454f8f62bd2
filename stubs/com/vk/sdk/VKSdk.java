// Stand-in for the VK SDK and VK sign-in, which the game brings: the login screen is asked for with
// an Intent, and its result becomes the token, kept in SharedPreferences.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKSdk {

    private static final String LOGIN_ACTION = "com.vk.sdk.LOGIN";
    private static final String PREFS_NAME = "VKAccessToken";

    private static VKSdk sInstance;

    private final VKSdkListener mListener;
    private final String mAppId;
    private VKAccessToken mToken;

    private VKSdk(VKSdkListener listener, String appId) {
        mListener = listener;
        mAppId = appId;
    }

    public static void initialize(VKSdkListener listener, String appId) {
        sInstance = new VKSdk(listener, appId);
    }

    public static VKSdk instance() {
        return sInstance;
    }

    /**
     * This stub ignores revoke and forceOAuth and starts a plain Intent; the real VK SDK uses both
     * flags and opens its own login screen or the VK app.
     */
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        Intent login = new Intent(LOGIN_ACTION)
                .putExtra("app_id", sInstance.mAppId)
                .putExtra("scope", TextUtils.join(",", scope));
        VKUIHelper.getTopActivity().startActivityForResult(login, 0);
    }

    void onLoginResult(Context context, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("access_token") && data.hasExtra("user_id")) {
            boolean renewed = mToken != null;
            mToken = new VKAccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
            prefs(context).edit()
                    .putString("access_token", mToken.accessToken)
                    .putString("user_id", mToken.userId)
                    .commit();
            if (renewed) {
                mListener.onRenewAccessToken(mToken);
            } else {
                mListener.onReceiveNewToken(mToken);
            }
        } else {
            String error = data == null ? null : data.getStringExtra("error");
            mListener.onAccessDenied(new VKError(error == null ? "canceled" : error));
        }
    }

    public static void wakeUpSession() {
        SharedPreferences saved = prefs(VKUIHelper.getTopActivity());
        if (saved.contains("access_token")) {
            sInstance.mToken = new VKAccessToken(saved.getString("access_token", null), saved.getString("user_id", null));
            sInstance.mListener.onAcceptUserToken(sInstance.mToken);
        }
    }

    public static VKAccessToken getAccessToken() {
        return sInstance.mToken;
    }

    public static boolean isLoggedIn() {
        return sInstance.mToken != null;
    }

    public static void logout() {
        sInstance.mToken = null;
        prefs(VKUIHelper.getTopActivity()).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
