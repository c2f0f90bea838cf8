/*
 * Robolectric tests of the Naver social helper, driven through ObterexSocial, ObterexSdk.callApi
 * and the Unity bridge ObterexNaverWrapper. Each test installs the SDK with a Naver adapter
 * config, then runs sign-in, profile updates, logout or forum calls. Asynchronous answers are
 * gathered in Answer objects and polled with await, and Unity and forum effects are read back from
 * Robolectric logs under the tags "UnityPlayer" and "Glink". The helper's init flags are reset by
 * reflection before each test, so every install initializes it again.
 */
package com.obterex.sdk.social.naver;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.ObterexSocial;
import com.obterex.sdk.unity3d.ObterexNaverWrapper;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObterexNaverTest {
    /**
     * Selects the Naver helper when passed to ObterexSocial.login or callApi; its social_type is
     * set before each test.
     */
    private final Bundle naver = new Bundle();

    /**
     * Holds the last success result or error; await stops as soon as either is set.
     */
    private static class Answer implements ObterexCallback {
        JSONObject user;
        ObterexError error;

        @Override
        public void onSuccess(JSONObject result) {
            user = result;
        }

        @Override
        public void onError(ObterexError error) {
            this.error = error;
        }
    }

    /**
     * The helper is a process-wide singleton: each test starts it as a fresh process would.
     */
    @Before
    public void freshHelper() throws Exception {
        Field initialized = BaseSocialHelper.class.getDeclaredField("helperInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(ObterexNaverHelper.getInstance(), false);
        // The forum flag is declared on ObterexNaverHelper itself, apart from the base flag, so it
        // needs its own reflection lookup and reset.
        Field forum = ObterexNaverHelper.class.getDeclaredField("isNaverForumInited");
        forum.setAccessible(true);
        forum.setBoolean(ObterexNaverHelper.getInstance(), false);
        naver.putString("social_type", "Naver");
    }

    /**
     * A null forum leaves the "forum" key out entirely, and an empty clientId is what
     * refusedSignInIsCanceled uses to make sign-in fail.
     */
    private static void install(String clientId, JSONObject forum) throws Exception {
        JSONObject config = new JSONObject().put("client_id", clientId)
                .put("client_secret", "secret").put("client_name", "Example Game");
        if (forum != null) {
            config.put("forum", forum);
        }
        ObterexSdk.install(Robolectric.buildActivity(Activity.class).setup().get(), new JSONObject()
                .put("game_id", "1001").put("game_key", "key").put("environment", "sandbox")
                .put("Social", new JSONObject()
                        .put("adapters", new JSONArray().put("Naver")).put("naver", config)));
        // Drops whatever install logged, so logs() later returns only messages the test itself
        // caused.
        ShadowLog.clear();
    }

    /**
     * Polls up to 500 times, each time running the main looper's pending tasks and sleeping 10 ms,
     * so it gives up after about 5 s and returns the answer even if nothing arrived.
     */
    private static Answer await(Answer answer) throws InterruptedException {
        for (int i = 0; i < 500 && answer.user == null && answer.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    private boolean loggedIn() {
        return (boolean) ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, naver);
    }

    /**
     * Message texts of every log entry under the tag, in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void signsInUpdatesAndSignsOut() throws Exception {
        install("naver-client", null);
        ObterexSocial social = ObterexSocial.getInstance();
        assertFalse(loggedIn());
        Answer login = new Answer();
        social.login(naver, login);
        await(login);
        assertNull(login.error);
        String uid = login.user.getString("uid");
        assertFalse(uid.isEmpty());
        // Name and email come back as empty strings, not as missing keys.
        assertEquals("", login.user.getString("name"));
        assertEquals("", login.user.getString("email"));
        assertTrue(loggedIn());

        Answer update = new Answer();
        social.onSocialUserUpdate("naver", update);
        assertEquals(uid, await(update).user.getString("uid"));
        // A profile answer without the id: the update fails instead of never answering.
        ContextUtils.getCurrentActivity().getSharedPreferences("naver_oauth_login", Context.MODE_PRIVATE).edit().remove("account_id").commit();
        Answer broken = new Answer();
        social.onSocialUserUpdate("naver", broken);
        assertSame(ObterexError.NaverLoginFail, await(broken).error);

        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, naver);
        // Logout can finish asynchronously, so this polls the login state for up to about 5 s.
        for (int i = 0; i < 500 && loggedIn(); i++) {
            Thread.sleep(10);
        }
        assertFalse(loggedIn());
        Answer expired = new Answer();
        social.onSocialUserUpdate("naver", expired);
        assertSame(ObterexError.NaverLoginFail, await(expired).error);

        // A null callback is rejected with IllegalArgumentException rather than accepted silently.
        try {
            social.login(naver, null);
            fail("a null callback must be refused");
        } catch (IllegalArgumentException expected) {
        }

        // Without a "forum" object the forum calls and the game user id only log.
        ObterexNaverWrapper.setGameObject("NaverBridge");
        ObterexNaverWrapper.startNaverForumHome();
        ObterexNaverWrapper.publishForumWithImage("/sdcard/shot.png");
        ObterexSdk.logUserLogin("fp-9");
        assertEquals(new ArrayList<String>(), logs("UnityPlayer"));
        assertEquals(new ArrayList<String>(), logs("Glink"));
    }

    @Test
    public void refusedSignInIsCanceled() throws Exception {
        // An empty client id makes sign-in fail, which is reported as NaverLoginCannel and leaves
        // the user logged out.
        install("", null);
        Answer login = new Answer();
        ObterexSocial.getInstance().login(naver, login);
        assertSame(ObterexError.NaverLoginCannel, await(login).error);
        assertFalse(loggedIn());
    }

    @Test
    public void forumEventsReachUnity() throws Exception {
        install("naver-client", new JSONObject().put("cafeid", "28001"));
        ObterexNaverWrapper.setGameObject("NaverBridge");
        ObterexNaverWrapper.startNaverForumHome();
        ObterexNaverWrapper.publishForum();
        ObterexNaverWrapper.publishForumWithImage("");
        ObterexNaverWrapper.publishForumWithImage("/sdcard/shot.png");
        ObterexNaverWrapper.publishForumWithVideo("");
        ObterexNaverWrapper.publishForumWithVideo("/sdcard/clip.mp4");
        String show = "NaverBridge.OnNaverForumShow()";
        String posted = "NaverBridge.OnNaverForumPostedArticle({\"menuId\":0,\"imageCount\":%d,\"videoCount\":%d})";
        // Each call logs a show event; only publishes with a non-empty path also log a posted
        // article. Home, publish and image("") give three shows; image(path) gives show plus (1,
        // 0); video("") and video(path) give two shows, then (0, 1).
        assertEquals(Arrays.asList(show, show, show, show, String.format(posted, 1, 0), show, show,
                String.format(posted, 0, 1)), logs("UnityPlayer"));

        ObterexSdk.logUserLogin("fp-9");
        // With a forum configured, the game user id reaches the forum side and is logged under
        // "Glink".
        assertTrue(logs("Glink").contains("game user id fp-9"));
    }
}
