// Plain stand-in for the Naver forum SDK (not served by any registry), a game community opened
// over the game: each start call opens a forum screen, which it remembers and reports through the
// started listener; a write with an image or a video posts the article and reports it through the
// posted-article listener (menu 0, the image and video counts). It keeps the synced game user id
// and logs each call under the tag "Glink".
package com.naver.glink.android.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Holds all of its state in static fields shared by every call: init, the setters and
 * syncGameUserId only store values, and open writes them into a log line. Of the nine listeners it
 * stores, only the started and posted-article ones are ever called in this stub, and each is
 * called synchronously inside the start call.
 */
public class Glink {
    private static final String TAG = "Glink";

    private static int cafeId;
    private static boolean useVideoRecord;
    private static boolean useScreenshot;
    private static String gameUserId;
    private static String openedScreen;

    private static OnSdkStartedListener onSdkStartedListener;
    private static OnSdkStoppedListener onSdkStoppedListener;
    private static OnClickAppSchemeBannerListener onClickAppSchemeBannerListener;
    private static OnJoinedListener onJoinedListener;
    private static OnPostedArticleListener onPostedArticleListener;
    private static OnPostedCommentListener onPostedCommentListener;
    private static OnVotedListener onVotedListener;
    private static OnWidgetScreenshotClickListener onWidgetScreenshotClickListener;
    private static OnRecordFinishListener onRecordFinishListener;

    public interface OnSdkStartedListener {
        void onSdkStarted();
    }

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public interface OnClickAppSchemeBannerListener {
        void onClickAppSchemeBanner(String scheme);
    }

    public interface OnJoinedListener {
        void onJoined();
    }

    public interface OnPostedArticleListener {
        void onPostedArticle(int menuId, int imageCount, int videoCount);
    }

    public interface OnPostedCommentListener {
        void onPostedComment(int articleId);
    }

    public interface OnVotedListener {
        void onVoted(int articleId);
    }

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public interface OnRecordFinishListener {
        void onRecordFinished(String uri);
    }

    public static void init(Context context, String clientId, String clientSecret, int cafeId) {
        Glink.cafeId = cafeId;
        Log.i(TAG, "init cafe " + cafeId + " for client " + clientId);
    }

    public static void setUseVideoRecord(Context context, boolean use) {
        useVideoRecord = use;
    }

    public static void setUseScreenshot(Context context, boolean use) {
        useScreenshot = use;
    }

    public static void setOnSdkStartedListener(OnSdkStartedListener listener) {
        onSdkStartedListener = listener;
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        onSdkStoppedListener = listener;
    }

    public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener listener) {
        onClickAppSchemeBannerListener = listener;
    }

    public static void setOnJoinedListener(OnJoinedListener listener) {
        onJoinedListener = listener;
    }

    public static void setOnPostedArticleListener(OnPostedArticleListener listener) {
        onPostedArticleListener = listener;
    }

    public static void setOnPostedCommentListener(OnPostedCommentListener listener) {
        onPostedCommentListener = listener;
    }

    public static void setOnVotedListener(OnVotedListener listener) {
        onVotedListener = listener;
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener listener) {
        onWidgetScreenshotClickListener = listener;
    }

    public static void setOnRecordFinishListener(OnRecordFinishListener listener) {
        onRecordFinishListener = listener;
    }

    public static void startHome(Context context) {
        open("home");
    }

    public static void startWrite(Context context) {
        open("write");
    }

    public static void startImageWrite(Context context, String imagePath) {
        open("write with image " + imagePath);
        if (onPostedArticleListener != null) {
            onPostedArticleListener.onPostedArticle(0, 1, 0);
        }
    }

    public static void startVideoWrite(Context context, String videoPath) {
        open("write with video " + videoPath);
        if (onPostedArticleListener != null) {
            onPostedArticleListener.onPostedArticle(0, 0, 1);
        }
    }

    public static void syncGameUserId(Context context, String gameUserId) {
        Glink.gameUserId = gameUserId;
        Log.i(TAG, "game user id " + gameUserId);
    }

    private static void open(String screen) {
        openedScreen = screen;
        Log.i(TAG, "cafe " + cafeId + " opened " + openedScreen + " for game user " + gameUserId
                + " (video record " + useVideoRecord + ", screenshot " + useScreenshot + ")");
        if (onSdkStartedListener != null) {
            onSdkStartedListener.onSdkStarted();
        }
    }
}
