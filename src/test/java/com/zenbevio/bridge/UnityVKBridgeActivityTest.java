/*
 * Checks the wiring of the game's main activity. The first test reads the manifest to find the
 * activity Android would launch, runs its lifecycle, and expects it to be Unity's current activity
 * and VKUIHelper's top activity until it is destroyed. The second test delivers a login result
 * before any Init and expects it to reach Unity once Init runs.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.manifest.ActivityData;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;

@RunWith(RobolectricTestRunner.class)
public class UnityVKBridgeActivityTest {

    @Test
    public void launcherActivityRunsAndReachesVKUIHelper() throws Exception {
        // Android starts the activity that the manifest names as MAIN/LAUNCHER.
        AndroidManifest manifest = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null);
        // If several activities match, the last one found wins; if none matches, launcher stays
        // null and Class.forName throws.
        String launcher = null;
        for (ActivityData activity : manifest.getActivityDatas().values()) {
            for (IntentFilterData filter : activity.getIntentFilters()) {
                if (filter.getActions().contains(Intent.ACTION_MAIN)
                        && filter.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                    launcher = activity.getName();
                }
            }
        }
        // The manifest must request INTERNET.
        assertTrue(manifest.getUsedPermissions().contains("android.permission.INTERNET"));

        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcherClass = Class.forName(launcher).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass).create();
        Activity activity = controller.get();
        // create alone is enough for both Unity and VKUIHelper to hold this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, VKUIHelper.getTopActivity());

        Robolectric.buildActivity(launcherClass).create(); // another activity comes in front, then ours resumes
        // Resuming must make ours the top activity again.
        controller.start().resume();
        assertSame(activity, VKUIHelper.getTopActivity());
        controller.pause().stop().destroy();
        // VKUIHelper clears its top activity only when the destroyed activity is the one it holds.
        assertNull(VKUIHelper.getTopActivity());
    }

    @Test
    public void loginResultBeforeInitWaitsForIt() throws Exception {
        // VKSdk's instance outlives a test in this JVM; here the game starts without one.
        Field instance = VKSdk.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is private and static, so setAccessible is needed, and null is passed as the
        // instance.
        instance.set(null, null);
        UnityVKBridgeActivity activity = Robolectric.setupActivity(UnityVKBridgeActivity.class);
        AndroidVKBridge bridge = new AndroidVKBridge();

        // Delivered straight to onActivityResult while no VKSdk exists, so nothing may reach Unity
        // yet.
        activity.onActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "early-token").putExtra("user_id", "77"));
        assertTrue(UnityMessages.payloads("VKCallbacks", "onUserAuthorized").isEmpty());

        bridge.Init("51234", "VKCallbacks");
        // await runs the main looper for up to ten seconds, so the held result is also found if it
        // is handed over through posted work.
        assertEquals("[early-token,77]", UnityMessages.await("VKCallbacks", "onUserAuthorized", 1).toString());
        assertEquals("77", bridge.GetCurrentUserID());
    }
}
