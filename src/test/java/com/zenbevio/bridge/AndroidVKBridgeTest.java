/*
 * Robolectric tests for AndroidVKBridge. Each test starts UnityVKBridgeActivity and inits a
 * bridge, then plays the VK login screen by answering the activity result that Authorize asked
 * for. VKSdk keeps the token in SharedPreferences. Messages to VKCallbacks are read back from the
 * Unity log right after each call, without waiting.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidVKBridgeTest {

    private static final String CALLBACK = "VKCallbacks";

    private UnityVKBridgeActivity activity;
    private AndroidVKBridge bridge;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(UnityVKBridgeActivity.class);
        bridge = new AndroidVKBridge();
        // Init runs in setup, so every test begins with an initialized bridge; with no saved token
        // it sends nothing.
        bridge.Init("51234", CALLBACK);
    }

    /** Answers the VK login screen that Authorize opened, as the person signing in would. */
    private Intent answerLogin(int resultCode, Intent result) {
        // Takes the Intent of the login screen that Authorize started; receiveResult hands the
        // answer back to the activity as its result.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, resultCode, result);
        return login;
    }

    private Intent signIn(String token, String userId) {
        bridge.Authorize("friends,wall");
        // VKSdk reads exactly the access_token and user_id extras; if either is missing the login
        // counts as denied.
        return answerLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", token).putExtra("user_id", userId));
    }

    private List<String> sent(String method) {
        return UnityMessages.payloads(CALLBACK, method);
    }

    @Test
    public void initWakesASavedSession() {
        assertTrue(sent("onUserAuthorized").isEmpty());
        signIn("saved-token", "42");

        AndroidVKBridge nextStart = new AndroidVKBridge();
        nextStart.Init("51234", CALLBACK);
        // The second Init finds the saved token and wakes the session, so the pair "token,user id"
        // is sent a second time.
        assertEquals("[saved-token,42, saved-token,42]", sent("onUserAuthorized").toString());
        assertEquals("42", nextStart.GetCurrentUserID());
    }

    @Test
    public void authorizeLogsInWithTheScopes() {
        Intent login = signIn("tok", "42");
        // The comma-joined scopes reach the login Intent unchanged.
        assertEquals("friends,wall", login.getStringExtra("scope"));
        assertEquals("[tok,42]", sent("onUserAuthorized").toString());
    }

    @Test
    public void deniedLoginReachesUnityAndLeavesNoSession() {
        bridge.Authorize("friends");
        // The error extra becomes the payload; without it VKSdk reports "canceled".
        answerLogin(Activity.RESULT_CANCELED, new Intent().putExtra("error", "user denied access"));
        assertEquals("[user denied access]", sent("onAccessDenied").toString());
        assertFalse(bridge.IsLoggedIn());
        assertNull(bridge.GetAccessToken());
    }

    @Test
    public void sessionGivesTheLoginsTokenAndUser() {
        assertNull(bridge.GetAccessToken());
        assertNull(bridge.GetCurrentUserID());
        assertFalse(bridge.IsLoggedIn());

        signIn("tok", "42");
        assertEquals("tok", bridge.GetAccessToken());
        assertEquals("42", bridge.GetCurrentUserID());
        assertTrue(bridge.IsLoggedIn());
    }

    @Test
    public void logOutEndsTheSavedSession() {
        signIn("tok", "42");
        assertEquals("tok", bridge.GetAccessToken());
        bridge.LogOut();
        assertFalse(bridge.IsLoggedIn());
        assertNull(bridge.GetAccessToken());
        assertNull(bridge.GetCurrentUserID());

        // LogOut cleared the saved token, so a new bridge's Init sends nothing, leaving only the
        // sign-in's message.
        new AndroidVKBridge().Init("51234", CALLBACK);
        assertEquals(1, sent("onUserAuthorized").size());
    }

    @Test
    public void sdkEventsReachUnity() {
        // The listener methods are called directly: captcha errors send the error message, and
        // token expiry sends only the old token.
        bridge.onCaptchaError(new VKError("captcha needed"));
        bridge.onTokenExpired(new VKAccessToken("old-token", "42"));
        assertEquals("[captcha needed]", sent("onCaptchaError").toString());
        assertEquals("[old-token]", sent("onTokenExpired").toString());

        signIn("first", "42");
        // A login while a token exists goes through onRenewAccessToken, and must reach Unity just
        // as the first login did.
        signIn("renewed", "42");
        assertEquals("[first,42, renewed,42]", sent("onUserAuthorized").toString());
        assertEquals("renewed", bridge.GetAccessToken());
    }
}
