/*
 * Passes Unity forum calls to the Naver helper singleton and relays forum events back to Unity
 * through one static delegate. setGameObject both stores the target name and registers that
 * delegate with the helper; it is the only place in this class that registers it. Each event is
 * sent to the Unity method named for it, with a payload that is empty, a raw string, or a small
 * JSON object of integers.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.social.naver.ObterexNaverHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexNaverWrapper {

    private static String gameObject;

    public static void setGameObject(String name) {
        gameObject = name;
        // Passes the same static delegate on every call. The delegate reads gameObject when each
        // event fires, so a new name applies to all later events.
        ObterexNaverHelper.getInstance().setForumDelegate(delegate);
    }

    public static void startNaverForumHome() {
        ObterexNaverHelper.getInstance().startNaverForum();
    }

    public static void publishForum() {
        ObterexNaverHelper.getInstance().publishForum();
    }

    public static void publishForumWithImage(String imagePath) {
        ObterexNaverHelper.getInstance().publishForumWithImage(imagePath);
    }

    public static void publishForumWithVideo(String videoPath) {
        ObterexNaverHelper.getInstance().publishForumWithVideo(videoPath);
    }


    /**
     * Events without data send an empty string. scheme and uri are forwarded raw, not wrapped in
     * JSON.
     */
    private static ObterexNaverHelper.Delegate delegate = new ObterexNaverHelper.Delegate() {
        @Override
        public void onForumSDKShow() {
            UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumShow", "");
        }

        @Override
        public void onForumSDKDismiss() {
            UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumDismiss", "");
        }

        @Override
        public void onForumClickAppSchemeBanner(String scheme) {
            UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumAppSchemeBanner", scheme);
        }

        @Override
        public void onForumJoined() {
            UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumJoined", "");
        }

        @Override
        public void onForumPostedArticle(int menuId, int imageCount, int videoCount) {
            // Example: menuId 5 with 2 images and 0 videos gives
            // {"menuId":5,"imageCount":2,"videoCount":0}. These stay JSON numbers. If building the
            // JSON throws, no message is sent.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("menuId", menuId);
                jsonObject.put("imageCount", imageCount);
                jsonObject.put("videoCount", videoCount);

                UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumPostedArticle", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onForumPostedComment(int articleId) {
            // Comments and votes share the {"articleId": n} shape and differ only in the Unity
            // method name.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("articleId", articleId);

                UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumPostedComment", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onForumVoted(int articleId) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("articleId", articleId);

                UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumVoted", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onForumScreenShot() {
            UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumScreenShot", "");
        }

        @Override
        public void onForumVideo(String uri) {
            UnityPlayer.UnitySendMessage(gameObject, "OnNaverForumVideo", uri);
        }
    };
}
