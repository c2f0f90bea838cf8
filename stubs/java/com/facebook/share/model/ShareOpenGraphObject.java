// Plain stand-in for the Facebook SDK (not served by any registry): an Open Graph object, its
// properties by name ("og:type", "og:title", ...).
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public final class ShareOpenGraphObject {
    private final Map<String, String> properties;

    private ShareOpenGraphObject(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        return properties.get(key);
    }

    public static final class Builder {
        private final Map<String, String> properties = new HashMap<>();

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(new HashMap<>(properties));
        }
    }
}
