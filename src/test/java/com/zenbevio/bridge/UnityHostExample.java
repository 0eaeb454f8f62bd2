package com.zenbevio.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, run under Robolectric: Android starts the main activity, then the calls that the
 * game's Unity scripts make. Every message that reaches Unity is printed.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnityVKBridgeActivity activity = Robolectric.setupActivity(UnityVKBridgeActivity.class);

        AndroidVKBridge vk = new AndroidVKBridge();
        vk.Init("51234", "VKCallbacks");
        vk.Authorize("friends,wall");
        // The person signs in on the VK login screen that Authorize opened.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "vk-token-7f3a").putExtra("user_id", "1048576"));
        System.out.println("VK user id: " + vk.GetCurrentUserID());

        AndroidOKBridge ok = new AndroidOKBridge();
        ok.Init("ok-app-1", "ok-secret", "ok-key", "OKCallbacks");
        ok.Authorize("VALUABLE_ACCESS,PHOTO_CONTENT");
        ok.ExecuteRequest("friends.get", "cb1", "fid\n42\nlimit\n10");
        // The OK bridge fetches the user id and runs the request in the background.
        UnityMessages.await("OKCallbacks", "onRequestCallback", 1);
        System.out.println("OK user id: " + ok.GetCurrentUserID());

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity <- " + item.msg);
        }
    }
}
