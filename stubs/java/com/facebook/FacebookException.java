// Plain stand-in for the Facebook SDK (not served by any registry): an error of a sign-in or a
// dialog.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
