/*
 * Holds the current player's state in mutable fields that are filled piecemeal: uid through its
 * setter, and two groups of fields through the two update overloads, each of which overwrites its
 * whole group.
 */
package com.obterex.sdk.internal;

/**
 * The current player: the SDK's user id (fpid), the game's own player data and the account data.
 */
public class UserInfo {
    private String uid;
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private String level;
    private String vipLevel;
    private boolean isPaidUser;
    private String platform;
    private String snsId;
    private String email;
    private String createdTs;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Replaces all six game fields at once; a null argument clears that field rather than keeping
     * the old value.
     */
    public void update(String serverId, String userId, String userName, String level, String vipLevel, boolean isPaidUser) {
        this.gameServerId = serverId;
        this.gameUserId = userId;
        this.gameUserName = userName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }

    /**
     * Touches only the account fields and leaves the game fields as they were.
     */
    public void update(String platform, String snsId, String email, String createdTs) {
        this.platform = platform;
        this.snsId = snsId;
        this.email = email;
        this.createdTs = createdTs;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }
}
