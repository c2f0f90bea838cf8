package com.obterex.sdk.support.helpshift;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftEvent;
import com.helpshift.HelpshiftEventsListener;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpshift support module: conversations with the game's support agents, FAQs and the count of
 * unread replies. Settings keys: "platform_id" and "domain" of the game's Helpshift account.
 */
public class ObterexHelpshiftHelper extends BaseModule {
    private static final String LOG_TAG = ObterexHelpshiftHelper.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("support", LOG_TAG);
    /**
     * The keys under which the custom theme and tags go with a conversation or FAQ shown.
     */
    private static final String CONFIG_CUSTOM_THEME = "customTheme";
    private static final String CONFIG_CUSTOM_TAGS = "customTags";

    private static final ObterexHelpshiftHelper instance = new ObterexHelpshiftHelper();

    private Delegate delegate;
    private String customTheme;
    private Map<String, Object> customTags;

    public static ObterexHelpshiftHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        Helpshift.install(ContextUtils.getCurrentActivity().getApplication(), config.getString("platform_id"),
                config.getString("domain"), new HashMap<String, Object>());
        Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
            @Override
            public void onEventOccurred(String eventName, Map<String, Object> data) {
                if (HelpshiftEvent.RECEIVED_UNREAD_MESSAGE_COUNT.equals(eventName)) {
                    onUnreadCount((Integer) data.get(HelpshiftEvent.DATA_MESSAGE_COUNT),
                            (Boolean) data.get(HelpshiftEvent.DATA_MESSAGE_COUNT_FROM_CACHE));
                }
            }
        });
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("Helpshift initialized").build());
        moduleInitialized = true;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Asks for the number of unread replies: the cached count when isAsync is false, the server's
     * when it is true. The answer reaches the delegate's matching method.
     */
    public void RequestUnreadMessageCount(boolean isAsync) {
        Helpshift.requestUnreadMessageCount(isAsync);
    }

    public void showConversation() {
        Helpshift.showConversation(ContextUtils.getCurrentActivity(), showConfig());
    }

    public void showFAQs() {
        Helpshift.showFAQs(ContextUtils.getCurrentActivity(), showConfig());
    }

    /**
     * The theme (a JSON string) that goes with the conversations and FAQs shown from now on.
     */
    public void setCustomTheme(String themeJson) {
        customTheme = themeJson;
    }

    /**
     * The tags that go with the conversations and FAQs shown from now on, replacing earlier ones.
     */
    public void setCustomTags(Map<String, Object> tags) {
        customTags = tags;
    }

    private Map<String, Object> showConfig() {
        Map<String, Object> config = new HashMap<>();
        if (customTheme != null) {
            config.put(CONFIG_CUSTOM_THEME, customTheme);
        }
        if (customTags != null) {
            config.put(CONFIG_CUSTOM_TAGS, customTags);
        }
        return config;
    }

    private void onUnreadCount(int count, boolean fromCache) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("Unread messages: " + count + (fromCache ? " (cached)" : " (server)")).build());
        if (delegate == null) {
            return;
        }
        if (fromCache) {
            delegate.unreadCacheCount(count);
        } else {
            delegate.unreadServerCount(count);
        }
    }

    /**
     * Receives the unread counts that RequestUnreadMessageCount asks for.
     */
    public interface Delegate {
        void unreadCacheCount(int unreadMessagesCount);

        void unreadServerCount(int unreadMessagesCount);
    }
}
