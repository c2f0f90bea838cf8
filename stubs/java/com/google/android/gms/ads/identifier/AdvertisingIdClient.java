// Plain stand-in for the advertising-id client of Google Play services, which no registry here
// serves: getAdvertisingIdInfo answers the device's advertising id, one id that stays the same for
// the device (a UUID made from its ANDROID_ID).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = UUID.nameUUIDFromBytes(("ad:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
