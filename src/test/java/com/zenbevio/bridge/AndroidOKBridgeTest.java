/*
 * Robolectric tests that drive AndroidOKBridge as the game's Unity scripts would, and check what
 * it sends to the OKCallbacks game object. UnityPlayer logs each of those messages, and
 * UnityMessages reads them back. Each test first starts UnityVKBridgeActivity and makes a fresh
 * bridge. The shown Odnoklassniki signs in at once with a random token and answers a request by
 * echoing its parameters. The user id fetch and requests finish in background work, so tests that
 * need them wait through UnityMessages.await, which also runs the main looper.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidOKBridgeTest {

    /**
     * Name of the Unity game object given to Init; every message the bridge sends is logged under
     * this name, so payloads are filtered by it.
     */
    private static final String CALLBACK = "OKCallbacks";

    private Activity activity;
    private AndroidOKBridge bridge;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(UnityVKBridgeActivity.class);
        bridge = new AndroidOKBridge();
    }

    private void init(AndroidOKBridge okBridge) {
        // The shown Odnoklassniki ignores the app id, secret and key, so any strings serve; the
        // last argument names the object messages go to.
        okBridge.Init("ok-app", "ok-secret", "ok-key", CALLBACK);
    }

    private List<String> sent(String method) {
        // Only the payloads, with the "OKCallbacks.method: " prefix cut off, in the order they
        // were sent.
        return UnityMessages.payloads(CALLBACK, method);
    }

    /** Inits, signs in and waits for the user id that the sign-in fetches; returns that id. */
    private String signIn() throws InterruptedException {
        init(bridge);
        // Odnoklassniki signs in at once, so the token message is sent during this call; the user
        // id comes later from background work, hence the await.
        bridge.Authorize("VALUABLE_ACCESS,PHOTO_CONTENT");
        // await returns every onUserIdGetted payload so far, and index 0 is the one this sign-in
        // caused; if ten seconds pass with none, get(0) throws and the test fails.
        return UnityMessages.await(CALLBACK, "onUserIdGetted", 1).get(0);
    }

    @Test
    public void initRefreshesASavedToken() throws Exception {
        init(bridge);
        // With nothing saved yet, Init alone sends nothing to Unity.
        assertTrue(UnityMessages.all().isEmpty());
        signIn();

        // A second bridge stands for the game's next start: SharedPreferences still hold the first
        // token, so its Init is expected to refresh it.
        AndroidOKBridge nextStart = new AndroidOKBridge();
        init(nextStart);
        List<String> tokens = sent("onSuccessGettingTocken");
        // One token comes from sign-in and one from the refresh; each is a new random UUID, so
        // they differ, and the bridge must report the later one.
        assertEquals(2, tokens.size());
        assertNotEquals(tokens.get(0), tokens.get(1));
        assertEquals(tokens.get(1), nextStart.GetAccessToken());
    }

    @Test
    public void authorizeSendsTheTokenThenTheUserId() throws Exception {
        String userId = signIn();
        // The exact list of everything sent to Unity, in order: the token first, then the user id,
        // and nothing else.
        assertEquals(Arrays.asList(CALLBACK + ".onSuccessGettingTocken: " + bridge.GetAccessToken(),
                CALLBACK + ".onUserIdGetted: " + userId), UnityMessages.all());
    }

    @Test
    public void errorAndCancelReachUnityApart() {
        init(bridge);
        // Right after Init no token is stored, so refreshToken reports onError; onCancel is then
        // called on the bridge directly. Both arrive under onErrorGettingTocken, told apart by the
        // payloads "error" and "cancel".
        bridge.RefreshAccessToken();
        bridge.onCancel();
        assertEquals("[error, cancel]", sent("onErrorGettingTocken").toString());
    }

    @Test
    public void refreshAccessTokenSendsANewToken() throws Exception {
        signIn();
        String first = bridge.GetAccessToken();
        bridge.RefreshAccessToken();
        // With a stored token the refresh issues a new UUID, so exactly two success messages are
        // expected: the old token, then the current one.
        assertEquals(Arrays.asList(first, bridge.GetAccessToken()), sent("onSuccessGettingTocken"));
        assertNotEquals(first, bridge.GetAccessToken());
    }

    @Test
    public void sessionGivesTheTokenAndTheUserId() throws Exception {
        init(bridge);
        assertFalse(bridge.IsLoggedIn());
        assertNull(bridge.GetAccessToken());
        assertNull(bridge.GetCurrentUserID());

        String userId = signIn();
        assertTrue(bridge.IsLoggedIn());
        assertEquals(sent("onSuccessGettingTocken").get(0), bridge.GetAccessToken());
        assertEquals(userId, bridge.GetCurrentUserID());
    }

    @Test
    public void currentUserIdIsFetchedOnlyOnACacheMiss() throws Exception {
        String userId = signIn();
        assertEquals(userId, bridge.GetCurrentUserID());
        // Background tasks run one after another: once this request has answered, a fetch would have too.
        bridge.ExecuteRequest("users.getInfo", "barrier", "");
        UnityMessages.await(CALLBACK, "onRequestCallback", 1);
        // Still one onUserIdGetted, so the GetCurrentUserID call above read the cache rather than
        // fetching.
        assertEquals(1, sent("onUserIdGetted").size());

        // Clearing OKPrefs empties the bridge's cache; Odnoklassniki keeps its uid in OkSdk, so
        // the next fetch finds the same id.
        activity.getSharedPreferences("OKPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        // On a cache miss the getter returns null at once, and a background fetch sends the id
        // again: two equal onUserIdGetted payloads, after which the id is cached.
        assertNull(bridge.GetCurrentUserID());
        assertEquals(Arrays.asList(userId, userId), UnityMessages.await(CALLBACK, "onUserIdGetted", 2));
        assertEquals(userId, bridge.GetCurrentUserID());
    }

    @Test
    public void logOutDropsTheTokenAndTheCachedUserId() throws Exception {
        signIn();
        bridge.LogOut();
        assertFalse(bridge.IsLoggedIn());
        assertNull(bridge.GetAccessToken());
        assertNull(bridge.GetCurrentUserID());
    }

    @Test
    public void executeRequestAnswersUnderItsCallbackId() throws Exception {
        String userId = signIn();
        // Parameters are one string of keys and values alternating on separate lines, so
        // "fid\n42\nlimit\n10" gives fid=42 and limit=10; an empty string gives none.
        bridge.ExecuteRequest("friends.get", "cb1", "fid\n42\nlimit\n10");
        bridge.ExecuteRequest("users.getInfo", "cb2", "");
        // Both answers are awaited together and expected in call order.
        List<String> answers = UnityMessages.await(CALLBACK, "onRequestCallback", 2);

        assertTrue(answers.get(0).startsWith("cb1:"));
        // substring(4) cuts the "cb1:" prefix, leaving the JSON that Odnoklassniki returned.
        JSONObject withParams = new JSONObject(answers.get(0).substring(4));
        assertEquals("friends.get", withParams.getString("method"));
        assertEquals("42", withParams.getString("fid"));
        assertEquals("10", withParams.getString("limit"));
        assertEquals(userId, withParams.getString("uid"));
        // Four keys: the two parameters plus the method and uid that Odnoklassniki adds; with no
        // parameters, as for cb2, only those two remain.
        assertEquals(4, withParams.length());
        assertTrue(answers.get(1).startsWith("cb2:"));
        assertEquals(2, new JSONObject(answers.get(1).substring(4)).length());
    }

    @Test
    public void failedRequestReachesUnityAsAnError() throws Exception {
        init(bridge);
        // Without sign-in no token exists, so Odnoklassniki.request throws IOException and the
        // bridge must send "cb1:" with the exception text.
        bridge.ExecuteRequest("friends.get", "cb1", "fid\n42");
        List<String> errors = UnityMessages.await(CALLBACK, "onRequestError", 1);
        assertTrue(errors.get(0), errors.get(0).startsWith("cb1:java.io.IOException"));
        assertTrue(sent("onRequestCallback").isEmpty());
    }

    @Test
    public void callsBeforeInitAreLoggedAndDoNothing() throws Exception {
        bridge.Authorize("VALUABLE_ACCESS");
        bridge.RefreshAccessToken();
        bridge.ExecuteRequest("friends.get", "cb1", "");
        bridge.LogOut();
        assertNull(bridge.GetAccessToken());
        assertNull(bridge.GetCurrentUserID());
        assertFalse(bridge.IsLoggedIn());

        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OK")) {
            errors += item.type == Log.ERROR ? 1 : 0;
        }
        // Seven calls, each expected to log one error under the tag OK because Init never ran: the
        // four actions and the three getters.
        assertEquals(7, errors);
        assertTrue(UnityMessages.all().isEmpty());
    }
}
