/*
 * Tests the account module against a local AccountServer at "/account" and a RUM LogIntake, with
 * Rum, Account and Social (Naver) installed. The inner Recorder is registered both as a module and
 * as the account delegate. Each action runs through act: it clears the shared told list, runs the
 * action, and waits until an entry without the "module" prefix shows the delegate was answered.
 * The returned list therefore holds the module callbacks in order, followed by the delegate's
 * result. ObterexAccount and ObterexSession are singletons shared by all tests, so setUp resets
 * the Naver helper flag, reinstalls, clears the session and sets device id "device-1". restored
 * reloads ObterexSession in a separate class loader to see what it reads back from storage.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.nhn.android.naverlogin.OAuthLogin;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestSupport;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.naver.ObterexNaverHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stubserver.AccountServer;
import com.obterex.stubserver.LogIntake;
import com.obterex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ObterexAccountTest {
    private final ObterexAccount account = ObterexAccount.getInstance();
    private final ObterexSession session = ObterexSession.getInstance();
    /**
     * Written by Recorder in callback order: module hooks as "module ...", delegate and try-bind
     * results without that prefix, which is how act knows when to stop waiting.
     */
    private final List<String> told = new ArrayList<>();
    /**
     * One object serves as module, delegate and try-bind callback, so all three kinds of callback
     * land in the same list.
     */
    private final Recorder recorder = new Recorder();
    private StubServer server;
    private AccountServer accounts;
    private LogIntake rum;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        accounts = server.add("/account", new AccountServer("12", "game-key"));
        rum = server.add("/rum", new LogIntake("rum_tag", "rum-key"));
        activity = TestSupport.activity();
        // The Naver helper is a process-wide singleton: it starts as in a fresh process.
        Field initialized = BaseSocialHelper.class.getDeclaredField("helperInitialized");
        initialized.setAccessible(true);
        // setAccessible is needed to write the flag; it is reset on the shared helper instance
        // before each test.
        initialized.setBoolean(ObterexNaverHelper.getInstance(), false);
        // Both flags off is the baseline; session.clear then drops any session an earlier test
        // saved.
        install(false, false);
        session.clear();
        account.setDelegate(recorder);
        // Guest logins send this as device_id; bindAndTryBind later switches to "device-2" and
        // gets a different guest, fpid 100002.
        deviceId("device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Installs Rum, Account and Social (Naver), and the recorder as a module.
     */
    private void install(boolean checkSession, boolean switchToBound) throws Exception {
        // The Account block carries the endpoint and the check-session and switch-to-bound flags;
        // Social lists only Naver, with its client settings.
        ObterexSdk.install(activity, TestSupport.settings(server.url(""), "rum-key")
                .put("Account", new JSONObject().put("endpoint", server.url("/account"))
                        .put("enable_check_session", checkSession).put("enable_switch_to_bound_account", switchToBound))
                .put("Social", new JSONObject().put("adapters", new JSONArray().put("Naver"))
                        .put("naver", new JSONObject().put("client_id", "id").put("client_secret", "s").put("client_name", "n"))));
        // Re-added after every install so that the recorder sits in ObterexSdk's modules map
        // beside the installed modules.
        TestSupport.addModule("Recorder", recorder);
    }

    private void deviceId(String id) {
        // Under Robolectric the test can write ANDROID_ID straight into Settings.Secure.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * What the modules and the delegate were told, once the delegate was.
     */
    private List<String> act(Runnable action) throws InterruptedException {
        // Clearing first keeps callbacks from earlier actions out of the result.
        told.clear();
        action.run();
        // Module hooks can fire before the delegate, so the wait is for the first entry without
        // the "module" prefix; a copy is returned because the next act clears told.
        TestSupport.await(() -> told.stream().anyMatch(s -> !s.startsWith("module")));
        return new ArrayList<>(told);
    }

    /**
     * Example: loggedIn("100001", true, "login 100001") gives [module new 100001, module login
     * 100001, module trace session_start, login 100001]; with isNew false the first entry is
     * absent.
     */
    private static List<String> loggedIn(String fpid, boolean isNew, String told) {
        List<String> expected = new ArrayList<>(asList("module login " + fpid, "module trace session_start", told));
        if (isNew) {
            expected.add(0, "module new " + fpid);
        }
        return expected;
    }

    /**
     * Writes an ObterexSession field by reflection, such as sessionKey or fpid, to put the session
     * into states that openSession and bind are then tested against.
     */
    private void set(String field, Object value) throws Exception {
        Field f = ObterexSession.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(session, value);
    }

    /**
     * The session as ObterexSession restores it at its next class load: the class loaded afresh
     * (with the storage that deserializes it), its toJsonString and whether it is active.
     */
    private String restored() throws Exception {
        ClassLoader parent = getClass().getClassLoader();
        // Child-first loader for ObterexSession and its nested classes (matched by prefix),
        // ObterexAccountType and LocalStorageUtils. Defining these anew runs their static
        // initialisers again; every other class comes from the parent.
        ClassLoader fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(ObterexSession.class.getName()) && !name.startsWith(ObterexAccountType.class.getName())
                        && !name.equals(LocalStorageUtils.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Locks per class name, as ClassLoader does, and reuses a class this loader
                // already defined, so each name is defined once.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        // Reads the bytecode through the parent's resources and defines it here;
                        // any failure, including a missing resource, becomes a
                        // ClassNotFoundException.
                        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] bytes = in.readAllBytes();
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (Exception e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return loaded;
                }
            }
        };
        Class<?> type = fresh.loadClass(ObterexSession.class.getName());
        Object instance = type.getMethod("getInstance").invoke(null);
        // isActive is called by reflection on the reloaded type. The result is "<json>
        // <isActive>", which tests compare with the live session's JSON plus " true".
        Method isActive = type.getDeclaredMethod("isActive");
        isActive.setAccessible(true);
        return type.getMethod("toJsonString").invoke(instance) + " " + isActive.invoke(instance);
    }

    @Test
    public void guestLoginIsSavedRestoredAndLoggedOut() throws Exception {
        // The first guest login from device-1 creates fpid 100001, a new player.
        assertEquals(loggedIn("100001", true, "login 100001"), act(() -> account.login(ObterexAccountType.Express)));
        assertEquals("device-1", accounts.requests.get(0).get("device_id"));
        // The created_ts record in local storage names the new fpid.
        assertEquals("100001", new JSONObject(LocalStorageUtils.retrieve(activity, "created_ts", null)).getString("fpid"));
        assertNotNull(ContextUtils.getSessionId());
        assertEquals(session.toJsonString() + " true", restored());

        // Logout tells the modules before the delegate, and removes both the stored session and
        // the session id.
        assertEquals(asList("module logout", "logout"), act(account::logout));
        assertNull(LocalStorageUtils.retrieve(activity, "session", null));
        assertNull(ContextUtils.getSessionId());
        // The same device logs in again and gets the same fpid, no longer marked new.
        assertEquals(loggedIn("100001", false, "login 100001"), act(() -> account.login(ObterexAccountType.Express)));
    }

    @Test
    public void loginStartsAndLogoutEndsTheBiSession() throws Exception {
        LogIntake bi = server.add("/bi", new LogIntake("bi_tag", "bi-key"));
        // Installs only Account and Bi, without Rum, Social or the recorder, so this test waits on
        // BI state and intake lines instead of act.
        ObterexSdk.install(activity, new JSONObject().put("game_id", "12").put("game_key", "game-key")
                .put("Account", new JSONObject().put("endpoint", server.url("/account")))
                .put("Bi", new JSONObject().put("bi_app_tag", "bi_tag").put("bi_app_key", "bi-key")
                        .put("data_version", "1").put("log_server_url", server.url("/bi"))));
        // Cleared first, so the following wait shows that the login is what started the BI
        // session.
        ObterexBi.setIsSessionStarted(false);
        account.login(ObterexAccountType.Express);
        TestSupport.await(ObterexBi::isIsSessionStarted);
        account.logout();
        // The logout appears at the BI intake as a session_end line.
        TestSupport.await(() -> bi.lines.stream().anyMatch(line -> line.contains("\"event\":\"session_end\"")));
        // A second new player signs up after the first logged out: the new_user line names it.
        account.loginWithEmail("p@example.com", "pw");
        // The email address is unknown to the server, so a second player, fpid 100002, is created
        // and named in new_user.
        TestSupport.await(() -> bi.lines.stream().anyMatch(line -> line.contains("\"event\":\"new_user\"")
                && line.contains("\"user_id\":\"100002\"")));
    }

    @Test
    public void emailLogin() throws Exception {
        // An email address the server hasn't seen creates fpid 100001 and counts as a new player.
        assertEquals(loggedIn("100001", true, "login 100001"), act(() -> account.loginWithEmail("p@example.com", "pw")));
        assertEquals(ObterexAccountType.Email, session.getAccountType());
        // The login's RUM record leaves the password out.
        TestSupport.await(() -> rum.lines.stream().anyMatch(line -> line.contains("account-login-callback")));
        assertFalse(rum.lines.stream().anyMatch(line -> line.contains("password")));
        // The address is kept under account_email only while logged in; after logout it is gone.
        assertEquals("p@example.com", LocalStorageUtils.retrieve(activity, "account_email", null));
        assertEquals(session.toJsonString() + " true", restored());
        act(account::logout);
        assertNull(LocalStorageUtils.retrieve(activity, "account_email", null));

        // A wrong password reaches only the delegate, with AccountServer.WRONG_PASSWORD as its
        // code; no module hook fires.
        assertEquals(asList("login error " + AccountServer.WRONG_PASSWORD), act(() -> account.loginWithEmail("p@example.com", "other")));
        // The right password afterwards returns the same fpid, no longer new.
        assertEquals(loggedIn("100001", false, "login 100001"), act(() -> account.loginWithEmail("p@example.com", "pw")));
    }

    @Test
    public void naverLoginExpiryAndLogout() throws Exception {
        assertEquals(loggedIn("100001", true, "login 100001"), act(() -> account.login(ObterexAccountType.Naver)));
        // The server saw platform_id "naver:" plus the sns_id stored in the session JSON, and
        // getSnsId returns that prefixed form.
        String platformId = accounts.requests.get(0).get("platform_id");
        assertEquals(platformId, session.getSnsId());
        assertEquals("naver:" + new JSONObject(session.toJsonString()).getString("sns_id"), platformId);
        assertEquals(session.toJsonString() + " true", restored());

        // An opened session takes the player's name from the platform.
        install(true, false);
        session.setSnsName("Old Name");
        // Opening the stored session replays module login and session_start before
        // onOpenSession(true); the wait then ends when "Old Name" has been replaced by an empty
        // name.
        assertEquals(loggedIn("100001", false, "open true"), act(account::openSession));
        TestSupport.await(() -> "".equals(session.getSnsName()));

        // The platform's sign-in expired: the session isn't opened, or with switching it signs in again.
        OAuthLogin.getInstance().logoutAndDeleteToken(activity);
        // With the token gone only onOpenSession(false) is heard; modules get nothing.
        assertEquals(asList("open false"), act(account::openSession));
        install(true, true);
        // With switching on, the same call signs in again and reports a login rather than an open.
        assertEquals(loggedIn("100001", false, "login 100001"), act(account::openSession));

        assertEquals(asList("module logout", "logout"), act(account::logout));
        assertNull(LocalStorageUtils.retrieve(activity, "session", null));
        // The Naver token is removed after logout returns, hence the wait.
        TestSupport.await(() -> OAuthLogin.getInstance().getAccessToken(activity) == null);
    }

    @Test
    public void openSession() throws Exception {
        // With no saved session, opening reports false and nothing else.
        assertEquals(asList("open false"), act(account::openSession));
        act(() -> account.login(ObterexAccountType.Express));
        assertEquals(loggedIn("100001", false, "open true"), act(account::openSession));
        // The request count is taken before reinstalling with checks on, so the next request the
        // server logs is the check_session call.
        int requests = accounts.requests.size();
        install(true, false);
        assertEquals(loggedIn("100001", false, "open true"), act(account::openSession));
        assertEquals("check_session", accounts.requests.get(requests).get("method"));

        // An unknown key is refused and the session kept; another fpid wipes it.
        set("sessionKey", "unknown");
        // The server refuses the unknown key; open reports false, yet fpid 100001 is kept.
        assertEquals(asList("open false"), act(account::openSession));
        assertEquals("100001", session.getFpid());
        act(() -> account.login(ObterexAccountType.Express));
        set("fpid", "100009");
        // A forged fpid that differs from the server's record makes open fail and clears the
        // session, both in memory and in storage.
        assertEquals(asList("open false"), act(account::openSession));
        assertNull(session.getFpid());
        assertNull(LocalStorageUtils.retrieve(activity, "session", null));

        // With sessionSeconds at 0 on the AccountServer, the session from a fresh login no longer
        // opens.
        accounts.sessionSeconds = 0;
        act(() -> account.login(ObterexAccountType.Express));
        assertEquals(asList("open false"), act(account::openSession));
    }

    @Test
    public void bindAndTryBind() throws Exception {
        act(() -> account.login(ObterexAccountType.Express));
        // Binding Naver to guest 100001 keeps the fpid and changes the account type to Naver.
        assertEquals(asList("bind 100001"), act(() -> account.bindAccount(ObterexAccountType.Naver)));
        assertEquals(ObterexAccountType.Naver, session.getAccountType());
        String platformId = session.getSnsId();

        session.clear();
        deviceId("device-2");
        // A cleared session on a new device gives a new guest, fpid 100002.
        act(() -> account.login(ObterexAccountType.Express));
        String extra = new JSONObject().put("platform_id", platformId).put("bound_id", "100001").toString();
        // That Naver identity is already bound, so the bind fails with 1105. The extra names
        // platform_id and bound fpid 100001, the session stays on 100002, and the Naver token is
        // dropped.
        assertEquals(asList("bind error 1105 " + extra), act(() -> account.bindAccount(ObterexAccountType.Naver)));
        assertEquals("100002", session.getFpid());
        TestSupport.await(() -> OAuthLogin.getInstance().getAccessToken(activity) == null);

        // With false, tryBind reports 1105 with the platform id as extra. With true it logs out
        // and logs in the bound account 100001, then reports success.
        assertEquals(asList("try bind error 1105 " + platformId),
                act(() -> account.tryBindAccount(ObterexAccountType.Naver, false, recorder)));
        assertEquals(asList("module logout", "module login 100001", "module trace session_start", "try bind 100001"),
                act(() -> account.tryBindAccount(ObterexAccountType.Naver, true, recorder)));
        assertEquals("100001", session.getFpid());
    }

    @Test
    public void errorsReachTheirListeners() throws Exception {
        // No Google helper: reported, not thrown.
        assertEquals(asList("login error 0"), act(() -> account.login(ObterexAccountType.Google)));
        // A wrong game key makes the server reject the signature; the correct key is restored
        // immediately so that later calls are signed correctly.
        ContextUtils.initialize(activity, "12", "wrong-key");
        assertEquals(asList("login error " + AccountServer.BAD_SIGNATURE), act(() -> account.login(ObterexAccountType.Express)));
        ContextUtils.initialize(activity, "12", "game-key");

        // Answers 200 with a five-byte body that isn't JSON, which exercises the parse-error path.
        server.add("/broken", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("oops!".getBytes());
            exchange.close();
        });
        account.initialize(new JSONObject().put("endpoint", server.url("/broken")));
        int parseError = ObterexError.FailedToParseAccountResponse.getErrCode();
        assertEquals(asList("login error " + parseError), act(() -> account.login(ObterexAccountType.Express)));
        // Port 1 on the loopback address is used so the connection fails; a failed connection is
        // reported with code 0.
        account.initialize(new JSONObject().put("endpoint", "http://127.0.0.1:1/account"));
        assertEquals(asList("login error 0"), act(() -> account.login(ObterexAccountType.Express)));

        account.initialize(new JSONObject().put("endpoint", server.url("/account")));
        act(() -> account.login(ObterexAccountType.Express));
        set("sessionKey", "unknown");
        // Bind errors print their extra as "null" when the server sends none.
        assertEquals(asList("bind error " + AccountServer.UNKNOWN_SESSION + " null"), act(() -> account.bindAccount(ObterexAccountType.Naver)));
        account.initialize(new JSONObject().put("endpoint", server.url("/broken")));
        assertEquals(asList("bind error " + parseError + " null"), act(() -> account.bindAccount(ObterexAccountType.Naver)));
    }

    /**
     * The game's delegate and try-bind callback, and a module, recording what they are told.
     */
    private class Recorder extends BaseModule implements ObterexAccount.Delegate, ObterexAccount.tryBind {
        @Override
        public void initialize(JSONObject config) {
        }

        @Override
        public void onUserLogin(String fpid) {
            told.add("module login " + fpid);
        }

        @Override
        public void onUserLogout() {
            told.add("module logout");
        }

        @Override
        public void onNewUser(String fpid) {
            told.add("module new " + fpid);
        }

        @Override
        public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
            told.add("module trace " + eventName);
        }

        @Override
        public void onOpenSession(boolean isActive) {
            told.add("open " + isActive);
        }

        @Override
        public void onLoginSuccess(ObterexSession session) {
            told.add("login " + session.getFpid());
        }

        @Override
        public void onLoginError(ObterexError error) {
            told.add("login error " + error.getErrCode());
        }

        @Override
        public void onLogout() {
            told.add("logout");
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            told.add("bind " + session.getFpid());
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            told.add("bind error " + error.getErrCode() + " " + error.getExtra());
        }

        @Override
        public void tryBindSuccess(ObterexSession session) {
            told.add("try bind " + session.getFpid());
        }

        @Override
        public void tryBindError(ObterexError error) {
            told.add("try bind error " + error.getErrCode() + " " + error.getExtra());
        }
    }
}
