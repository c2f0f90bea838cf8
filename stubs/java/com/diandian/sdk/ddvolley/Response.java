// Stand-in for the SDK maker's Volley fork (not served by any registry): the two callback
// interfaces that the project's own request classes answer through.
package com.diandian.sdk.ddvolley;

public class Response {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
