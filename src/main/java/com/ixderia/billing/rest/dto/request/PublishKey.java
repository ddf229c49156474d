/*
 * Request body pairing a key with a ticket and a user; the nested Builder collects flat values and
 * build() spreads them into those three objects, which Gson writes under "key", "ticket" and
 * "user".
 */
package com.ixderia.billing.rest.dto.request;

import com.google.gson.annotations.SerializedName;

public class PublishKey extends JsonRequest {
    @SerializedName("key")
    public String key;

    @SerializedName("ticket")
    public Ticket ticket;

    @SerializedName("user")
    public User user;

    public static final class Builder {
        private String email;
        private String appName;
        private String key;
        private String displayName;

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * The email is passed to both the Ticket and the User, so one setEmail call fills both;
         * any builder value never set stays null.
         */
        public PublishKey build() {
            PublishKey publishKey = new PublishKey();
            publishKey.key = key;
            publishKey.ticket = new Ticket(appName, email);
            publishKey.user = new User(displayName, email);
            return publishKey;
        }
    }
}
