/*
 * Immutable record of one saved account, one row of the table that AccountService keeps: uid,
 * login channel, last login time as stored, name and token.
 */
package com.calrevia.sdk.common.db;

/**
 * An account saved on this device.
 */
public class Account {
    /**
     * The table's primary key, so two records with the same uid are stored as one row.
     */
    private final String uid;
    private final int channel;
    private final long lastLoginTime;
    private final String name;
    private final String token;

    public Account(String uid, int channel, long lastLoginTime, String name, String token) {
        this.uid = uid;
        this.channel = channel;
        this.lastLoginTime = lastLoginTime;
        this.name = name;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public int getChannel() {
        return channel;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
