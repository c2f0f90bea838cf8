// Plain stand-in for the Facebook SDK (not served by any registry): the manager that hands the
// activity results of the SDK's screens to their callbacks. The stand-in's screens answer their
// callbacks themselves, so no activity result is theirs and onActivityResult answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
