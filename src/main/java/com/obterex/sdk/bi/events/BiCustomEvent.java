package com.obterex.sdk.bi.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * An event named by the game, with its own properties and tag.
 */
public class BiCustomEvent extends BiBaseEvent {

    public BiCustomEvent(String eventName, EventTag eventTag, JsonObject properties) {
        super(eventName, eventTag);
        if (properties != null) {
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                this.properties.add(entry.getKey(), entry.getValue());
            }
        }
    }
}
