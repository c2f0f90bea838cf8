package com.obterex.sdk.account;

/**
 * The kinds of account a player signs in with. Social types name their helper in the Social
 * module (getSocialType) and the platform that prefixes their platform ids, "platform:uid"
 * (getSocialPlatform); both are null for the other types.
 */
public enum ObterexAccountType {
    Express(Group.Express, null),
    Email(Group.Email, null),
    Facebook(Group.Social, "facebook"),
    Naver(Group.Social, "naver"),
    Google(Group.Social, "google"),
    Twitter(Group.Social, "twitter");

    /**
     * Express is the guest account of a device; Platform accounts sign in like guests.
     */
    public enum Group {
        Express, Email, Social, Platform
    }

    private final Group group;
    private final String socialPlatform;

    ObterexAccountType(Group group, String socialPlatform) {
        this.group = group;
        this.socialPlatform = socialPlatform;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * The lowercased key of the type's helper in the Social module, e.g. "naver".
     */
    public String getSocialType() {
        return group == Group.Social ? name().toLowerCase() : null;
    }

    public String getSocialPlatform() {
        return socialPlatform;
    }
}
