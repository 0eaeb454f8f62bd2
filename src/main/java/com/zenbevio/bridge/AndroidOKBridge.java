/*
 * Connects a Unity game to the Odnoklassniki SDK. Unity calls the public methods, and results go
 * back as UnitySendMessage calls to the object named in Init. Init must run first: it creates the
 * SDK instance and registers this object as its token listener, and every other public method
 * returns early without it. Token callbacks trigger a background lookup of the current user, whose
 * id is cached in private SharedPreferences and removed again by LogOut. Custom API calls run as
 * AsyncTasks and reply tagged with the caller's callback id.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class AndroidOKBridge implements OkTokenRequestListener {

	/**
	 * Taken from Unity's current activity when the object is built, and used for the SDK calls,
	 * the preferences and the UI-thread posts.
	 */
	private Activity mActivity;
	private String _callbackName;
	private Odnoklassniki _ok;
	
	public AndroidOKBridge()
	{
		mActivity = UnityPlayer.currentActivity;
	}
	
	public void Init(String appId, String appSecret, String appKey, String callbackName)
	{
        Log.i("OK", "Init app: " + appId);
        _callbackName = callbackName;
		_ok = Odnoklassniki.createInstance(mActivity, appId, appSecret, appKey);
        // The listener is registered before the refresh below, so the refresh outcome reaches
        // onSuccess, onError or onCancel.
        _ok.setTokenRequestListener(this);

        if (_ok.hasAccessToken())
        {
            _ok.refreshToken(mActivity);
        }
	}
	
	public void Authorize(String scope)
	{
        if (OKNotInnited())
        {
            return;
        }

        Log.i("OK", "Authorize with scope: " + scope);

        // The scope is comma separated, so "a,b" becomes the two-element array {"a","b"}.
        _ok.requestAuthorization(mActivity, false, scope.split(","));
	}
	
	public void RefreshAccessToken()
	{
        if (OKNotInnited())
        {
            return;
        }

        _ok.refreshToken(mActivity);
	}
	
	public void LogOut()
	{
        if (OKNotInnited())
        {
            return;
        }

        _ok.clearTokens(mActivity);
        
        // Removing the cached id makes the next GetCurrentUserID fetch it again for whichever user
        // logs in next.
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor prefsEditor = settings.edit();
        prefsEditor.remove("userID");
        prefsEditor.commit();
	}
	
	public String GetAccessToken()
	{
        if(OKNotInnited())
        {
            return null;
        }

        return _ok.getCurrentAccessToken();
	}
	
	/**
	 * Returns the cached id at once. When nothing is cached but a token exists, it returns null
	 * and starts a lookup whose id arrives later through onUserIdGetted.
	 */
	public String GetCurrentUserID()
	{
        if (OKNotInnited())
        {
            return null;
        }

        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = settings.getString("userID", null);

        if (userId == null && IsLoggedIn())
        {
            // The task is started from the UI thread whatever thread calls this method.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    new GetCurrentUserTask().execute();
                }
            });
        }


        return userId;
	}
	
	public boolean IsLoggedIn()
	{
        if (OKNotInnited())
        {
            return false;
        }

        return _ok.hasAccessToken();
	}

    /**
     * Parameters are passed as one newline-separated string, and the reply reaches Unity through
     * onRequestCallback or onRequestError.
     */
    public synchronized void ExecuteRequest(String methodName, String callbackId, String methodParams)
    {
        if (OKNotInnited())
        {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                new CustomRequestTask().execute(methodName, callbackId, methodParams);
            }
        });
    }

    /**
     * Logs when Init has not run and returns true, so callers can bail out with null or false.
     */
    private boolean OKNotInnited()
    {
        if(_ok == null)
        {
            Log.e("OK", "OK Android Bridge not inited! Call Init method first");
        }

        return _ok == null;
    }

	@Override
	public void onSuccess(String token) {
		Log.v("OK", "Token received");

        // Used only to start the user-id lookup, since no id is cached yet at this point. Its
        // return value is ignored.
        GetCurrentUserID();

        UnityPlayer.UnitySendMessage(_callbackName, "onSuccessGettingTocken", token);
	}

	@Override
	public void onError() { 
        Log.v("OK", "Error getting token");

        // onError and onCancel share one Unity method and differ only in the argument, "error" or
        // "cancel".
        UnityPlayer.UnitySendMessage(_callbackName, "onErrorGettingTocken", "error");
    }

	@Override
	public void onCancel()
	{
        Log.v("OK", "Token getting canceled");

        UnityPlayer.UnitySendMessage(_callbackName, "onErrorGettingTocken", "cancel");
	}

    public void onUserIdGetted(String id)
    {
        Log.v("OK", "userId: " + id);

        UnityPlayer.UnitySendMessage(_callbackName, "onUserIdGetted", id);
    }

    public void onRequestResult(String callbackId, String result)
    {
        Log.v("OK", "onRequestResult: " + result);

        // A callback id of 7 and a result of {"a":1} reach Unity as "7:{"a":1}", so Unity splits
        // at the first colon.
        UnityPlayer.UnitySendMessage(_callbackName, "onRequestCallback", callbackId + ":" + result);
    }

    public void onRequestError(String callbackId, String result)
    {
        Log.v("OK", "onRequestError: " + result);

        UnityPlayer.UnitySendMessage(_callbackName, "onRequestError", callbackId + ":" + result);
    }

    protected final class CustomRequestTask extends AsyncTask<String, Void, String> {

        private String callbackId;
        /**
         * Set when an exception was already reported, so onPostExecute does not send a second
         * error.
         */
        private boolean failed;

        @Override
        protected String doInBackground(String... input) {

            try {
                // Read first so an exception later in the block can still be reported under this
                // id.
                callbackId = input[1];
                Map<String, String> parameters = null;

                // Parameters arrive as "name\nvalue\nname\nvalue..."
                if(input.length > 2 && input[2].length() > 0)
                {
                    parameters = new HashMap<String, String>();
                    String[] spl = input[2].split("\n");

                    // For example, "fields\nuid\ncount\n5" gives {fields=uid, count=5}. With an
                    // odd count, the last name has no value and is skipped.
                    for (int i = 1; i < spl.length; i += 2)
                    {
                        String name = spl[i - 1];
                        String value = spl[i];

                        parameters.put(name, value);
                    }
                }

                // Called with no parameter map when the parameter string was empty.
                return _ok.request(input[0], parameters, "get");
            } catch (Exception e) {
                Log.e("OK", "Failed to execute request", e);
                onRequestError(callbackId, e.toString());
                failed = true;
            }

            // Reached only after an exception, so onPostExecute sees null with failed set.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result != null)
            {
                onRequestResult(callbackId, result);
            }
            else if (!failed)
            {
                onRequestError(callbackId, "result is empty");
            }
        }
    }

    protected final class GetCurrentUserTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... input) {
            String result = null;

            try {

                result = _ok.request("users.getCurrentUser", null, "get");

            } catch (Exception e) {
                Log.e("OK", "Failed to get current user info", e);
            }
            // Stays null when the request throws, and onPostExecute then does nothing.
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result != null)
            {
                try {
                    JSONObject json = new JSONObject(result);
                    // Throws JSONException when "uid" is absent, so nothing is cached or sent to
                    // Unity.
                    String userId = json.getString("uid");

                    SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    Editor prefsEditor = settings.edit();
                    prefsEditor.putString("userID", userId);
                    prefsEditor.commit();

                    onUserIdGetted(userId);

                } catch (JSONException e) {
                    Log.e("OK", "Failed parse user id", e);
                }
            }
        }
    }

    /**
     * Name of the preferences file that holds the cached "userID".
     */
    private static final String PREFS_NAME = "OKPrefs";
}
