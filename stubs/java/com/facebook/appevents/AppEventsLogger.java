// Plain stand-in for the Facebook SDK (not served by any registry): the app events logger. It
// logs each event and purchase with android.util.Log under the tag "AppEventsLogger" (parameters
// sorted by key), where the real service would upload them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + text(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode() + text(parameters));
    }

    private static String text(Bundle parameters) {
        StringBuilder text = new StringBuilder();
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                text.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        return text.toString();
    }
}
