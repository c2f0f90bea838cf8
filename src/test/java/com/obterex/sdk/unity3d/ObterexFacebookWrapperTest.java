/*
 * Robolectric tests of the Facebook social helper and its Unity bridge ObterexFacebookWrapper, run
 * against a local StubServer that serves an AccountServer at /account. Before each test the SDK is
 * installed with that account endpoint and a Facebook adapter, the Unity game object is set to
 * "Fb", and logs are cleared. Wrapper calls answer Unity asynchronously as log lines under
 * "UnityPlayer" of the form Fb.Method(payload), which unity() waits for, checks and strips. Social
 * sign-in results come back through Answer, and account sign-in through a proxy Delegate that
 * records method names.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.os.Bundle;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.RequestHelper;
import com.obterex.sdk.social.ObterexSocial;
import com.obterex.stubserver.AccountServer;
import com.obterex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObterexFacebookWrapperTest {
    /**
     * Payload expected when the friend list cannot be fetched, for example when user_friends was
     * not granted.
     */
    private static final String FRIENDS_FAILED = "{\"code\":1201,\"message\":\"Failed to get Facebook friends\"}";
    /**
     * Generic Facebook failure payload that many refused or malformed calls are expected to send.
     */
    private static final String FACEBOOK_ERROR = "{\"code\":1200,\"message\":\"Facebook error\"}";
    private final Bundle facebook = new Bundle();
    private Activity activity;
    private StubServer server;
    private AccountServer accounts;

    private static class Answer implements ObterexCallback {
        JSONObject user;
        ObterexError error;

        public void onSuccess(JSONObject result) {
            user = result;
        }

        public void onError(ObterexError error) {
            this.error = error;
        }
    }

    @Before
    public void install() throws Exception {
        server = new StubServer();
        // Uses the same game id and key as the install config below; its requests list records
        // each request in arrival order.
        accounts = server.add("/account", new AccountServer("1001", "key"));
        activity = TestSupport.activity();
        ObterexSdk.install(activity, new JSONObject().put("game_id", "1001").put("game_key", "key")
                .put("Account", new JSONObject().put("endpoint", server.url("/account")))
                .put("Social", new JSONObject().put("adapters", new JSONArray().put("Facebook"))
                        .put("facebook", new JSONObject().put("app_id", "fb-app")
                                .put("read_permissions", new JSONArray().put("public_profile").put("email")))));
        facebook.putString("social_type", "Facebook");
        ObterexFacebookWrapper.setGameObject("Fb");
        // Clears install's logs so the first unity() call waits for a message from the test
        // itself.
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Starts a social sign-in and waits until either a user or an error has been delivered.
     */
    private Answer login() throws Exception {
        final Answer answer = new Answer();
        ObterexSocial.getInstance().login(facebook, answer);
        TestSupport.await(() -> answer.user != null || answer.error != null);
        return answer;
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Waits for the next Unity message, checks its method and answers its payload.
     */
    private static String unity(String method) throws Exception {
        // Takes only the first message and then clears all logs, so any other message logged
        // alongside it is dropped and the next call waits for a fresh one.
        TestSupport.await(() -> !logs("UnityPlayer").isEmpty());
        String message = logs("UnityPlayer").get(0);
        ShadowLog.clear();
        // Uses the whole log line as the assertion message, so a mismatch shows what Unity
        // actually received.
        assertTrue(message, message.startsWith("Fb." + method + "("));
        // Skips "Fb.", the method name and "(", and drops the final ")": for OnFacebookShareError
        // (20 chars) the payload starts at index 24.
        return message.substring(method.length() + 4, message.length() - 1);
    }

    private boolean loggedIn() {
        return (boolean) ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, facebook);
    }

    @Test
    public void signsInThroughSocial() throws Exception {
        assertFalse(loggedIn());
        JSONObject user = login().user;
        assertEquals("100001", user.getString("uid"));
        assertEquals("Mina Park", user.getString("name"));
        assertEquals("mina.park@mail.example", user.getString("email"));
        assertEquals("https://pictures.example/100001.jpg", user.getString("pic"));
        assertFalse(user.getString("accessToken").isEmpty());
        assertTrue(loggedIn());

        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, facebook);
        assertFalse(loggedIn());
        Answer expired = new Answer();
        ObterexSocial.getInstance().onSocialUserUpdate("facebook", expired);
        TestSupport.await(() -> expired.error != null);
        assertSame(ObterexError.FacebookException, expired.error);

        // Once the activity is finished, a new sign-in fails with FacebookException and the user
        // stays logged out.
        activity.finish();
        assertSame(ObterexError.FacebookException, login().error);
        assertFalse(loggedIn());
    }

    @Test
    public void facebookAccountAndItsFriendsWhoPlay() throws Exception {
        // Friend 100002 signed in with Facebook on their own device.
        final List<String> friend = new ArrayList<>();
        // Signs in a second user through platform_login on the stub server, so a friend who plays
        // exists; friend gets its fpid, or the error JSON on failure.
        Map<String, String> params = new HashMap<>();
        params.put("method", "platform_login");
        params.put("platform_id", "facebook:100002");
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            public void onSuccess(JSONObject response) {
                friend.add(response.optString("fpid"));
            }

            public void onError(ObterexError error) {
                friend.add(error.toJsonString());
            }
        });
        TestSupport.await(() -> !friend.isEmpty());

        final List<String> told = new ArrayList<>();
        // The proxy records the name of every Delegate method called, so told shows which
        // callbacks fired.
        ObterexAccount.getInstance().setDelegate((ObterexAccount.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ObterexAccount.Delegate.class}, (proxy, method, args) -> told.add(method.getName())));
        ObterexAccount.getInstance().login(ObterexAccountType.Facebook);
        TestSupport.await(() -> !told.isEmpty());
        assertEquals(Arrays.asList("onLoginSuccess"), told);
        ObterexSession session = ObterexSession.getInstance();
        assertSame(ObterexAccountType.Facebook, session.getAccountType());
        // Index 0 is the friend's platform_login above, so index 1 is this account login, sent
        // with the signed-in user's Facebook id.
        assertEquals("facebook:100001", accounts.requests.get(1).get("platform_id"));
        assertEquals("Mina Park", session.getSnsName());

        // Without user_friends the friend list is empty and so is the answer.
        ObterexFacebookWrapper.getFpUsersByFBFriends();
        assertEquals("[]", unity("OnFacebookGetGameFriendsFpid"));
        ObterexFacebookWrapper.askPermission("user_friends");
        unity("OnFacebookAskPermissionSuccess");
        ObterexFacebookWrapper.getFpUsersByFBFriends();
        // The one friend who plays is reported with the uid of the friend signed in above and the
        // fpid captured for it.
        assertEquals("[{\"uid\":\"100002\",\"fpid\":\"" + friend.get(0) + "\"}]", unity("OnFacebookGetGameFriendsFpid"));
        // With the stub server stopped, the fpid lookup fails and is reported through the error
        // method.
        server.stop();
        ObterexFacebookWrapper.getFpUsersByFBFriends();
        unity("OnFacebookGetGameFriendsFpidError");
    }

    @Test
    public void permissionsProfileAndFriends() throws Exception {
        login();
        // email was requested through read_permissions in the install config; user_friends was
        // not.
        assertTrue(ObterexFacebookWrapper.hasPermission("email"));
        assertFalse(ObterexFacebookWrapper.hasPermission("user_friends"));
        ObterexFacebookWrapper.getGameFriends();
        assertEquals(FRIENDS_FAILED, unity("OnFacebookGetGameFriendsError"));

        ObterexFacebookWrapper.askPermission("user_location");
        // A refused permission reports the permission name and, as errMsg, the Facebook error JSON
        // as a string.
        JSONObject refused = new JSONObject(unity("OnFacebookAskPermissionFail"));
        assertEquals("user_location", refused.getString("permission"));
        assertEquals(FACEBOOK_ERROR, refused.getString("errMsg"));
        ObterexFacebookWrapper.askPermission("user_friends");
        // Granting succeeds with only the permission name in the payload, and hasPermission then
        // sees it.
        assertEquals("{\"permission\":\"user_friends\"}", unity("OnFacebookAskPermissionSuccess"));
        assertTrue(ObterexFacebookWrapper.hasPermission("user_friends"));

        ObterexFacebookWrapper.getGameFriends();
        JSONArray friends = new JSONArray(unity("OnFacebookGetGameFriendsSuccess"));
        assertEquals(2, friends.length());
        assertEquals("{\"gender\":\"male\",\"name\":\"Jun Lee\",\"id\":\"100002\",\"pic\":\"https:\\/\\/pictures.example\\/100002.jpg\"}",
                friends.get(0).toString());
        // gender appears only when it is known; the second friend's entry has no gender key.
        assertFalse(friends.getJSONObject(1).has("gender"));
        ObterexFacebookWrapper.getGameInvitableFriends();
        JSONArray invitable = new JSONArray(unity("OnFacebookGetGameInvitableFriendsSuccess"));
        assertEquals(2, invitable.length());
        assertEquals("{\"gender\":\"male\",\"name\":\"Dae Choi\",\"id\":\"100004\",\"pic\":\"https:\\/\\/pictures.example\\/100004.jpg\"}",
                invitable.get(0).toString());
        assertEquals("{\"name\":\"Hana Yoon\",\"id\":\"100005\",\"pic\":\"https:\\/\\/pictures.example\\/100005.jpg\"}",
                invitable.get(1).toString());

        ObterexFacebookWrapper.getUserData();
        assertEquals("female", new JSONObject(unity("OnFacebookGetUserDataSuccess")).getString("gender"));
    }

    @Test
    public void requestsAndShares() throws Exception {
        ObterexFacebookWrapper.sendGameRequest("Join me");
        // Before any sign-in, a game request fails with the generic Facebook error.
        assertEquals(FACEBOOK_ERROR, unity("OnFacebookSendGameRequestError"));
        login();
        ObterexFacebookWrapper.sendGameRequest("Join me");
        JSONObject request = new JSONObject(unity("OnFacebookSendGameRequestSuccess"));
        assertTrue(request.getString("request_id").matches("\\d+"));
        // Without a platform id the request goes to 100004 and 100005, the same two ids listed as
        // invitable friends.
        assertEquals("[\"100004\",\"100005\"]", request.getJSONArray("platform_ids").toString());
        ObterexFacebookWrapper.sendGameRequestWithPlatformId("Join me", "100002");
        assertEquals("[\"100002\"]", new JSONObject(unity("OnFacebookSendGameRequestSuccess")).getJSONArray("platform_ids").toString());

        ObterexFacebookWrapper.shareLink("https://game.example/level/3");
        // The post id is the signed-in user's id, an underscore and digits.
        assertTrue(new JSONObject(unity("OnFacebookShareSuccess")).getString("post_id").matches("100001_\\d+"));
        // Text that is not a URL makes the link share fail.
        ObterexFacebookWrapper.shareLink("level 3");
        assertEquals(FACEBOOK_ERROR, unity("OnFacebookShareError"));
        ObterexFacebookWrapper.shareImage("file:///sdcard/shot.png");
        assertTrue(unity("OnFacebookShareSuccess").contains("100001_"));
        ObterexFacebookWrapper.shareOpenGraphStory("games.celebrate", "victory", "https://game.example/v", "Won",
                "Level 3 cleared", "https://game.example/v.png", "{\"score\":9}");
        assertTrue(unity("OnFacebookOpenGraphStoryShareSuccess").contains("100001_"));
        // Same story with malformed properties JSON ("{score"), which fails the share.
        ObterexFacebookWrapper.shareOpenGraphStory("games.celebrate", "victory", "https://game.example/v", "Won",
                "Level 3 cleared", "https://game.example/v.png", "{score");
        assertEquals(FACEBOOK_ERROR, unity("OnFacebookOpenGraphStoryShareError"));
    }

    @Test
    public void appEvents() {
        ObterexFacebookWrapper.logEvent("tutorial_done");
        ObterexFacebookWrapper.logEvent("level_up", "{\"level\":5,\"mode\":\"hard\"}");
        ObterexFacebookWrapper.logEvent("level_up", "{level");
        ObterexFacebookWrapper.logEvent("boss", "");
        ObterexFacebookWrapper.logPurchase("4.99", "USD", null);
        ObterexFacebookWrapper.logPurchase("1200", "KRW", "{\"item\":\"gem\"}");
        // "{level" logs nothing at all, while empty params ("boss") and null params (4.99 USD) log
        // the event without params; parsed params are appended as key=value pairs.
        assertEquals(Arrays.asList("logEvent tutorial_done", "logEvent level_up level=5 mode=hard", "logEvent boss",
                "logPurchase 4.99 USD", "logPurchase 1200 KRW item=gem"), logs("AppEventsLogger"));
    }
}
