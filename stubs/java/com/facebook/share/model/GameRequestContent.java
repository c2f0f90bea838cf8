// Plain stand-in for the Facebook SDK (not served by any registry): a game request, its message
// and the ids of those it goes to (none: the player picks them in the dialog).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    private final String message;
    private final List<String> recipients;

    private GameRequestContent(String message, List<String> recipients) {
        this.message = message;
        this.recipients = recipients;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static final class Builder {
        private String message;
        private List<String> recipients;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message, recipients == null ? null : new ArrayList<>(recipients));
        }
    }
}
