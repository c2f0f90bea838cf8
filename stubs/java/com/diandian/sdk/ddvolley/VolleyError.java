// Stand-in for the SDK maker's Volley fork (not served by any registry): the error that a
// failed request reports.
package com.diandian.sdk.ddvolley;

public class VolleyError extends Exception {
    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
