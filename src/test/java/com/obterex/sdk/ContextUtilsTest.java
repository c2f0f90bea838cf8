/*
 * Tests ContextUtils, which holds the current game, activity, user and session in static state
 * that outlives a single test. Each test calls initialize on a fresh activity first. It then
 * checks the getters and the values saved through LocalStorageUtils under the KEY_RECENTLY_* keys.
 * The session-id layout, the merging of user-info updates and both signature formats are checked
 * against values rebuilt here with the JDK's MessageDigest and Mac. Because that state is shared,
 * reset turns offline mode off and ends the session after every test.
 */
package com.obterex.sdk;

import android.app.Activity;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContextUtilsTest {

    @After
    public void reset() {
        // Offline mode is switched off before the session ends, so the next test starts online
        // with no session id.
        ContextUtils.setIsOffLineMode(false);
        ContextUtils.endSession();
    }

    @Test
    public void initializeKeepsTheGameAndStoresItsId() {
        Activity activity = TestSupport.activity();
        ContextUtils.initialize(activity, "12", "game-key");
        assertEquals("12", ContextUtils.getGameId());
        assertEquals("game-key", ContextUtils.getGameKey());
        assertEquals(activity, ContextUtils.getCurrentActivity());
        // The game id is also persisted. It is read back with a null default, so a null here would
        // mean initialize did not save it.
        assertEquals("12", LocalStorageUtils.retrieve(activity, ContextUtils.KEY_RECENTLY_GAMEID, null));
    }

    @Test
    public void sessionIdsOnlineAndOffline() {
        ContextUtils.initialize(TestSupport.activity(), "12", "game-key");
        ContextUtils.endSession();
        ContextUtils.startSession("345");
        String online = ContextUtils.getSessionId();
        // The online id is "a", then the game id padded to 6 digits ("000012"), then the session
        // argument padded to 12 digits ("000000000345"), then 13 timestamp digits. The prefix is 1
        // + 6 + 12 = 19 characters, hence substring(19) on the next line.
        assertTrue(online, online.matches("a000012000000000345\\d{13}"));
        assertEquals(ContextUtils.getSessionStartTs(), Long.parseLong(online.substring(19)));
        // createSessionId leaves an id that already exists untouched. Only endSession clears it,
        // as the null check after it shows.
        ContextUtils.createSessionId();
        assertEquals("an existing id is kept", online, ContextUtils.getSessionId());
        ContextUtils.endSession();
        assertNull(ContextUtils.getSessionId());

        // Offline without a user the device's id takes the user's place.
        ContextUtils.initialize(TestSupport.activity(), "12", "game-key");
        ContextUtils.setIsOffLineMode(true);
        ContextUtils.createSessionId();
        // The middle part is matched by length only (12 word characters), because its value
        // depends on the emulated device.
        assertTrue(ContextUtils.getSessionId().matches("a000012\\w{12}\\d{13}"));

        // Online without a user there is no session id.
        ContextUtils.endSession();
        ContextUtils.setIsOffLineMode(false);
        ContextUtils.createSessionId();
        assertNull(ContextUtils.getSessionId());
    }

    @Test
    public void userInfoUpdatesAreKeptAndSaved() {
        Activity activity = TestSupport.activity();
        ContextUtils.initialize(activity, "12", "game-key");
        Map<String, String> info = new HashMap<>();
        info.put("serverId", "s1");
        info.put("gameUserId", "u1");
        info.put("userName", "name");
        info.put("userLevel", "7");
        info.put("isPaidUser", "true");
        // The map form takes every field as a string. "7" stays a string level, and "true" becomes
        // the boolean that isPaidUser returns.
        ContextUtils.onUserInfoUpdate(info);
        UserInfo user = ContextUtils.getCurrentUser();
        assertEquals("u1", user.getGameUserId());
        assertTrue(user.isPaidUser());
        assertEquals("7", LocalStorageUtils.retrieve(activity, ContextUtils.KEY_RECENTLY_LEVEL, null));
        // The map never set a VIP level, so nothing is stored under that key yet.
        assertNull("absent values are not saved", LocalStorageUtils.retrieve(activity, ContextUtils.KEY_RECENTLY_VIPLEVEL, null));

        UserInfo update = new UserInfo();
        update.update("s2", "u2", "other", "8", "3", false);
        // The UserInfo overload changes the existing current user in place: the object fetched
        // before this call now reports "u2".
        ContextUtils.onUserInfoUpdate(update);
        assertEquals("u2", user.getGameUserId());
        assertEquals("s2", LocalStorageUtils.retrieve(activity, ContextUtils.KEY_RECENTLY_SERVERID, null));
        // The fifth argument of update is the VIP level, the value the map form never supplied, so
        // it is now saved.
        assertEquals("3", LocalStorageUtils.retrieve(activity, ContextUtils.KEY_RECENTLY_VIPLEVEL, null));
    }

    @Test
    public void signatures() throws Exception {
        ContextUtils.initialize(TestSupport.activity(), "12", "game-key");
        // makeSignature is expected to be the MD5 of the three arguments joined by ':'.
        // BigInteger(1, …) reads the digest as positive, and %032x restores leading zeros to give
        // 32 hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("s:u:n".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), ContextUtils.makeSignature("s", "u", "n"));

        // LinkedHashMap keeps insertion order, so the expected text "method=login&guest_id=g1"
        // fixes the order in which makeSignatureV3 joins the pairs.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("method", "login");
        params.put("guest_id", "g1");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("game-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hmac = String.format("%064x", new BigInteger(1, mac.doFinal("method=login&guest_id=g1".getBytes(StandardCharsets.UTF_8))));
        // The V3 form is "FP ", the game id, a colon, then the HmacSHA256 of the joined pairs
        // keyed with the game key, written as 64 hex digits.
        assertEquals("FP 12:" + hmac, ContextUtils.makeSignatureV3(params));
    }
}
