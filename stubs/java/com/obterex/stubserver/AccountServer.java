// Plain stand-in for the game's account server (the SDK's account module calls it): it checks the
// Authorization signature ("FP game_id:hmac", HMAC-SHA256 with the game key over the params sorted
// by key as "k=v&k=v"), then runs the params' method. Players sign in as a device's guest, with an
// email and password (a wrong password refused) or with a platform id; each account gets a stable
// fpid, and each sign-in a session key. A platform id binds to the signed-in player, or answers the
// player it is already bound to; platform_fpids answers the players that a platform's uids are
// bound to. It answers {"status":1,"data":{...}} or {"status":0,"code":..,
// "message":..}. Its state lives in memory; it keeps every request's params.
package com.obterex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request runs in one pass: handle parses the query or body, records the params, and checks
 * the signature over all of them. It then dispatches on method inside the synchronized run, which
 * guards the unsynchronized maps. A Refused exception becomes a status 0 answer, still sent with
 * HTTP 200.
 */
public class AccountServer implements HttpHandler {
    public static final int BAD_SIGNATURE = 40001;
    public static final int UNKNOWN_METHOD = 40002;
    public static final int MISSING_PARAM = 40003;
    public static final int WRONG_PASSWORD = 40101;
    public static final int UNKNOWN_SESSION = 40102;
    public static final int SESSION_EXPIRED = 40103;

    private final String gameId;
    private final String gameKey;
    /**
     * The lifetime in seconds of the session keys given from now on.
     */
    public volatile long sessionSeconds = 3600;
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> guests = new HashMap<>();
    private final Map<String, String> emails = new HashMap<>();
    private final Map<String, String> platforms = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Pre-incremented, so the first account gets fpid 100001.
     */
    private int lastFpid = 100000;

    public AccountServer(String gameId, String gameKey) {
        this.gameId = gameId;
        this.gameKey = gameKey;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params("GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery() : StubServer.body(exchange));
        requests.add(params);
        JSONObject answer = new JSONObject();
        try {
            try {
                if (!("FP " + gameId + ":" + hmac(params)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    throw new Refused(BAD_SIGNATURE, "bad signature");
                }
                answer.put("data", run(required(params, "method"), params)).put("status", 1);
            } catch (Refused e) {
                answer.put("status", 0).put("code", e.code).put("message", e.getMessage());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.answer(exchange, 200, answer.toString());
    }

    /**
     * The methods: each answers its data or throws Refused.
     */
    private synchronized JSONObject run(String method, Map<String, String> params) throws Refused, JSONException {
        switch (method) {
            case "guest_login": {
                String fpid = guests.get(required(params, "device_id"));
                boolean isNew = fpid == null;
                if (isNew) {
                    fpid = newAccount(null, null);
                    guests.put(params.get("device_id"), fpid);
                }
                return signIn(fpid, isNew);
            }
            case "email_login": {
                String fpid = emails.get(required(params, "email"));
                boolean isNew = fpid == null;
                if (isNew) {
                    fpid = newAccount(params.get("email"), required(params, "password"));
                    emails.put(params.get("email"), fpid);
                } else if (!accounts.get(fpid).password.equals(params.get("password"))) {
                    throw new Refused(WRONG_PASSWORD, "wrong password");
                }
                return signIn(fpid, isNew);
            }
            case "platform_login": {
                String fpid = platforms.get(required(params, "platform_id"));
                boolean isNew = fpid == null;
                if (isNew) {
                    fpid = newAccount(null, null);
                    platforms.put(params.get("platform_id"), fpid);
                }
                return signIn(fpid, isNew);
            }
            case "bind_platform": {
                String fpid = session(params).fpid;
                String platformId = required(params, "platform_id");
                if (!platforms.containsKey(platformId)) {
                    platforms.put(platformId, fpid);
                }
                // The player the platform id belongs to, which is another one if it was bound before.
                return signIn(platforms.get(platformId), false);
            }
            case "platform_fpids": {
                // The players that the platform's uids (comma-separated) are bound to.
                JSONArray users = new JSONArray();
                // With no uids the loop still runs once on an empty uid, so a missing platform is
                // refused even then. Bindings are looked up under "platform:uid".
                for (String uid : params.getOrDefault("uids", "").split(",")) {
                    String fpid = platforms.get(required(params, "platform") + ":" + uid);
                    if (!uid.isEmpty() && fpid != null) {
                        users.put(new JSONObject().put("uid", uid).put("fpid", fpid));
                    }
                }
                return new JSONObject().put("users", users);
            }
            case "check_session": {
                Session session = session(params);
                return new JSONObject().put("fpid", session.fpid)
                        .put("expire_in", (session.expiresAt - System.currentTimeMillis()) / 1000);
            }
            default:
                throw new Refused(UNKNOWN_METHOD, "unknown method " + method);
        }
    }

    private String newAccount(String email, String password) {
        Account account = new Account();
        account.fpid = String.valueOf(++lastFpid);
        account.email = email;
        account.password = password;
        account.createdTs = System.currentTimeMillis() / 1000;
        accounts.put(account.fpid, account);
        return account.fpid;
    }

    private JSONObject signIn(String fpid, boolean isNew) throws JSONException {
        Session session = new Session();
        session.fpid = fpid;
        session.expiresAt = System.currentTimeMillis() + sessionSeconds * 1000;
        String key = UUID.randomUUID().toString();
        sessions.put(key, session);
        Account account = accounts.get(fpid);
        JSONObject data = new JSONObject().put("fpid", fpid).put("session_key", key)
                .put("session_expire_in", sessionSeconds).put("is_new", isNew).put("created_ts", account.createdTs);
        if (account.email != null) {
            data.put("email", account.email);
        }
        return data;
    }

    private Session session(Map<String, String> params) throws Refused {
        Session session = sessions.get(required(params, "session_key"));
        if (session == null) {
            throw new Refused(UNKNOWN_SESSION, "unknown session");
        }
        if (System.currentTimeMillis() >= session.expiresAt) {
            throw new Refused(SESSION_EXPIRED, "session expired");
        }
        return session;
    }

    private static String required(Map<String, String> params, String name) throws Refused {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refused(MISSING_PARAM, "missing " + name);
        }
        return value;
    }

    private String hmac(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Account {
        String fpid;
        String email;
        String password;
        long createdTs;
    }

    private static class Session {
        String fpid;
        long expiresAt;
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
