package com.obterex.sdk.rum.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A RUM event with the caller's properties added to the common ones.
 */
public class RumTraceNormalEvent extends RumBaseEvent {

    public RumTraceNormalEvent(String eventName, JsonObject properties) {
        super(eventName);
        if (properties != null) {
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                this.properties.add(entry.getKey(), entry.getValue());
            }
        }
    }
}
