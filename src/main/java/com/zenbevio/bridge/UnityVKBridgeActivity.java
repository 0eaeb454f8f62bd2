/*
 * Unity player activity that forwards its lifecycle events and activity results to VKUIHelper. An
 * activity result that arrives before a VKSdk instance exists is not dropped. A background task
 * polls every second until the SDK exists, then hands the result to VKUIHelper on the UI thread.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

public class UnityVKBridgeActivity extends UnityPlayerNativeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VKUIHelper.onCreate(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		VKUIHelper.onResume(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (VKSdk.instance() != null) {
			VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
		} else {
			// The int codes are boxed to Integer for the Object varargs and cast back in
			// doInBackground.
			new WaitForInitVKSdk().execute(this, requestCode, resultCode, data);
		}
	}
	
	//Waits in the background until VKSdk is initialized, then passes on the activity result
	private class WaitForInitVKSdk extends AsyncTask<Object, Void, String> {
		
		private Activity activity;
	    private int requestCode;
	    private int resultCode; 
	    private Intent data;

	    @Override
	    protected String doInBackground(Object... params) {
	        try {
	        	activity = (Activity)params[0];
	        	requestCode = (Integer)params[1];
	        	resultCode = (Integer)params[2];
	        	data = (Intent)params[3];
	        	// Checks once per second with no time limit. If interrupted, it stops waiting, and
	        	// onPostExecute checks again and drops the result if the SDK is still missing.
	        	while(VKSdk.instance() == null) {
					Thread.sleep(1000);
				}
	        } catch (InterruptedException e) {
				e.printStackTrace();
			}   

	        return "";
	    }           

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected void onProgressUpdate(Void... values) {
	    } 

	    @Override
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread, so VKUIHelper gets the result there, just as on the direct
	    	// path.
	    	if(VKSdk.instance() != null)
	    		VKUIHelper.onActivityResult(activity, requestCode, resultCode, data);
	    }
	}
}
