/*
 * Bridges Unity to the Helpshift helper singleton. Most calls pass straight through. setDelegate
 * installs a delegate that sends unread-message counts to the Unity object named by setGameObject,
 * and the delegate reads that name each time a count arrives. Cache and server counts use the same
 * Unity method and identical payloads, so the receiver cannot tell which source a count came from.
 * setCustomTags turns a JSON object string into a map before passing it on.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.support.helpshift.ObterexHelpshiftHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexHelpshiftWrapper {

    private static String gameObject;
    private static Activity activity;


    /**
     * Also stores the current activity in the static field at the time of the call.
     */
    public static void setGameObject(String name) {
        activity = ContextUtils.getCurrentActivity();
        ObterexHelpshiftWrapper.gameObject = name;
    }

    public static void setDelegate() {
        ObterexHelpshiftHelper.getInstance().setDelegate(new ObterexHelpshiftHelper.Delegate() {
            @Override
            public void unreadCacheCount(int unreadMessagesCount) {
                // %d sits inside quotes, so the count reaches Unity as a string: 3 gives
                // {"hsMessagesCount":"3"}.
                String payload = String.format(
                        "{\"hsMessagesCount\":\"%d\"}",
                        unreadMessagesCount);

                UnityPlayer.UnitySendMessage(gameObject, "DidReceiveUnreadMessagesCount", payload);
            }

            @Override
            public void unreadServerCount(int unreadMessagesCount) {
                String payload = String.format(
                        "{\"hsMessagesCount\":\"%d\"}",
                        unreadMessagesCount);

                UnityPlayer.UnitySendMessage(gameObject, "DidReceiveUnreadMessagesCount", payload);
            }
        });
    }

    public static void RequestUnreadMessageCount(boolean isAsync)
    {
        ObterexHelpshiftHelper.getInstance().RequestUnreadMessageCount(isAsync);
    }

    public static void showConversation() {
        ObterexHelpshiftHelper.getInstance().showConversation();
    }

    public static void showFAQs() {
        ObterexHelpshiftHelper.getInstance().showFAQs();
    }

    public static void setCustomTheme(String themeJson) {
        ObterexHelpshiftHelper.getInstance().setCustomTheme(themeJson);
    }

    /**
     * Null or empty input is logged and the method returns without calling the helper.
     */
    public static void setCustomTags(String strTag) {
        if (TextUtils.isEmpty(strTag)) {
            LogUtil.terminal(LogUtil.LogType.e, null, "ObterexHelpshiftWrapper", "setCustomTags has null strTag");
            return;
        }

        try {
            LogUtil.terminal(LogUtil.LogType.e, null, "ObterexHelpshiftWrapper", "setCustomTags strTag" + strTag);

            Map<String, Object> customTags = new HashMap<String, Object>();
            JSONObject properties = new JSONObject(strTag);
            Iterator<String> iterator = properties.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Values keep their org.json types, not strings. Numbers, booleans and nested
                // JSONObject or JSONArray values go to the helper as parsed.
                Object value = properties.get(key);
                customTags.put(key, value);
            }

            // "{}" parses without error, but an empty map is not forwarded, so the helper is not
            // called.
            if (!customTags.isEmpty()) {
                ObterexHelpshiftHelper.getInstance().setCustomTags(customTags);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
