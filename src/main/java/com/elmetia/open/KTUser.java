/*
 * A plain holder for one user's fields, filled through its setters and read through its getters;
 * it does no parsing or checking of its own. Every field starts at its Java default (null, 0 or
 * false) until a setter runs.
 */
package com.elmetia.open;

/**
 * A user as the game sees it (login results, profiles, friend lists, leaderboards).
 */
public class KTUser {
    private String userId;
    private String headerUrl;
    private String nickname;
    private String city;
    private String gameUserId;
    private String snsUserId;
    private String loginType;
    private int gender;
    /**
     * The score is kept as text exactly as set; nothing here converts it or checks it.
     */
    private String score;
    private long rank;
    private boolean needPresentNickname;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    /**
     * Read-only here: no setter in this class assigns snsUserId, and the same holds for loginType.
     */
    public String getSnsUserId() {
        return snsUserId;
    }

    public String getLoginType() {
        return loginType;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    /**
     * rank is a long while score is a String, so the two are set separately and nothing here keeps
     * them consistent.
     */
    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public boolean getNeedPresentNickname() {
        return needPresentNickname;
    }

    public void setNeedPresentNickname(boolean needPresentNickname) {
        this.needPresentNickname = needPresentNickname;
    }
}
