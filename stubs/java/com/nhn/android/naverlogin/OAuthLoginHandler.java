// Plain stand-in for the Naver sign-in SDK (not served by any registry): the handler that the
// sign-in client answers once its sign-in ends, true when the player signed in.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
