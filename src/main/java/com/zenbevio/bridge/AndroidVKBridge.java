/*
 * Receives VKSdk session events and passes them to a Unity object whose name is given in Init.
 * Init must run before any event arrives, since each message targets that name. The token last
 * delivered by a callback is cached, and the token and user-id getters read from that cache.
 * IsLoggedIn asks VKSdk directly instead. Every successful token event sends Unity "token,userId"
 * under onUserAuthorized.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;

public class AndroidVKBridge extends VKSdkListener {

	private Activity mActivity;
	private VKAccessToken mAccessToken;
	private String mCallbackObjName;
	
	public AndroidVKBridge()
	{
		mActivity = UnityPlayer.currentActivity;
	}
	
	public void Init(String app_id, String callbackObjName)
	{
        Log.i("VK", "Init app: " + app_id);
        mCallbackObjName = callbackObjName;
		// This object is registered as the SDK listener before the stored session is woken, so any
		// token events reach the overrides below.
		VKSdk.initialize(this, app_id);
        VKSdk.wakeUpSession();
	}

	public void Authorize(String scope)
	{
        Log.i("Vk", "Authorize with scope: " + scope);
		VKSdk.authorize(scope.split(","), true, false);
	}
	
	public void LogOut()
	{
		VKSdk.logout();
		// Clearing the cache makes the next GetToken ask VKSdk again.
		mAccessToken = null;
	}
	
	private VKAccessToken GetToken()
	{
        // Asks VKSdk only while nothing is cached. Once a token is held, later reads return it
        // until a token callback replaces it, or LogOut or an expiry clears it.
        if (mAccessToken == null)
        {
            mAccessToken = VKSdk.getAccessToken();
        }
		return mAccessToken;
	}
	
	public String GetAccessToken()
	{
		VKAccessToken token = GetToken();
		
		return (token == null) ? null : token.accessToken;
	}
	
	public String GetCurrentUserID()
	{
        VKAccessToken token =  GetToken();

		return (token == null) ? null : token.userId;
	}
	
	public boolean IsLoggedIn()
	{
        return VKSdk.isLoggedIn();
	}
	
	/**
	 * Listener of VK captcha error
	 */
	@Override
	public void onCaptchaError(VKError captchaError) {
		UnityPlayer.UnitySendMessage(mCallbackObjName, "onCaptchaError", captchaError.errorMessage);
	}

	/**
	 * Listener of VK expired token event
	 */
	@Override
	public void onTokenExpired(VKAccessToken expiredToken) {
		// The cache is cleared before Unity is told, so later reads ask VKSdk again and do not
		// return the expired token.
		mAccessToken = null;
		UnityPlayer.UnitySendMessage(mCallbackObjName, "onTokenExpired", expiredToken.accessToken);
	}

	/**
	 * Listener of VK authorization error 
	 */
	@Override
	public void onAccessDenied(VKError authorizationError) {
		UnityPlayer.UnitySendMessage(mCallbackObjName, "onAccessDenied", authorizationError.errorMessage);
	}

	@Override
	public void onReceiveNewToken(VKAccessToken newToken) {
		mAccessToken = newToken;
		// The two values are joined with a comma, for example "abc,42", which Unity splits.
		UnityPlayer.UnitySendMessage(mCallbackObjName, "onUserAuthorized", newToken.accessToken + "," + newToken.userId);
	}
	
	@Override
	public void onAcceptUserToken(VKAccessToken token) {
        mAccessToken = token;
		UnityPlayer.UnitySendMessage(mCallbackObjName, "onUserAuthorized", token.accessToken + "," + token.userId);
	}

	@Override
	public void onRenewAccessToken(VKAccessToken token) {
        mAccessToken = token;
		UnityPlayer.UnitySendMessage(mCallbackObjName, "onUserAuthorized", token.accessToken + "," + token.userId);
	}
}
