// Plain stand-in for the Facebook SDK (not served by any registry), a social service: the share
// dialog. It posts as the signed-in player and answers the registered callback on the main thread
// with the id of the post it made ("<player id>_<number>"), or an error when no player is signed
// in or the content can't be shared: a link that is not http(s), a photo without an image, or a
// story whose previewed object is missing or has no "og:title".
package com.facebook.share.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.UUID;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(final ShareContent content) {
        final FacebookCallback<Sharer.Result> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = AccessToken.getCurrentAccessToken();
                String problem = token == null ? "No player is signed in" : problem(content);
                if (problem != null) {
                    callback.onError(new FacebookException(problem));
                } else {
                    long number = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000L);
                    callback.onSuccess(new Sharer.Result(token.getUserId() + "_" + number));
                }
            }
        });
    }

    private static String problem(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            Uri url = ((ShareLinkContent) content).getContentUrl();
            String scheme = url == null ? null : url.getScheme();
            return "http".equals(scheme) || "https".equals(scheme) ? null : "The link must be an http(s) URL";
        }
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getImageUrl() == null || TextUtils.isEmpty(photo.getImageUrl().toString())) {
                    return "A photo needs an image";
                }
            }
            return ((SharePhotoContent) content).getPhotos().isEmpty() ? "No photo to share" : null;
        }
        ShareOpenGraphContent story = (ShareOpenGraphContent) content;
        ShareOpenGraphObject object = story.getAction().getObject(story.getPreviewPropertyName());
        return object == null || TextUtils.isEmpty(object.getString("og:title")) ? "The story's object needs a title" : null;
    }
}
