// Stand-in for the VK SDK's activity helper, which the game brings: it remembers the activity in
// front and hands login results on to VKSdk.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    private static Activity sTopActivity;

    public static void onCreate(Activity activity) {
        sTopActivity = activity;
    }

    public static void onResume(Activity activity) {
        sTopActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity) {
            sTopActivity = null;
        }
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        VKSdk.instance().onLoginResult(activity, resultCode, data);
    }
}
