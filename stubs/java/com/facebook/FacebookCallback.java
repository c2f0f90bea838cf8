// Plain stand-in for the Facebook SDK (not served by any registry): how a sign-in or a dialog
// ends, on the main thread.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
