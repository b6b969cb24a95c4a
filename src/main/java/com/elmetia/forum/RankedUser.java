/*
 * Holds one user row from a ranking, read from JSON by fromJSON and turned into a KTUser by
 * toKTUser for callers that work with that type. Both rank and friendRank are kept as strings, and
 * toKTUser chooses between them.
 */
package com.elmetia.forum;

import android.text.TextUtils;

import com.elmetia.core.ItemModel;
import com.elmetia.open.KTUser;
import com.lanvotec.util.JsonUtil;

import org.json.JSONObject;

/**
 * 排行用户
 */
public class RankedUser implements ItemModel, JSONModel {

    public String userId;

    public String headUrl;

    public String nickname;

    public String score;

    /**
     * Filled by fromJSON, but nothing in this class reads it afterwards.
     */
    private int isFriend;

    public int gender;

    public String rank;

    public String friendRank;

    public String gameUserId;

    @Override
    public String getId() {
        // The list id is friendRank, so two rows with the same friend rank share an id.
        return friendRank;
    }

    /**
     * 转化为KTUser对象
     * 
     * @return KTUser对象
     */
    public KTUser toKTUser() {
        KTUser user = new KTUser();
        user.setUserId(userId);
        user.setNickname(nickname);
        user.setHeaderUrl(headUrl);
        user.setScore(score);
        // Falls back to friendRank when rank is empty. For example, rank "" and friendRank "7"
        // gives 7.
        String rankText = rank;
        if (TextUtils.isEmpty(rank)) {
            rankText = friendRank;
        }

        // Empty text maps to rank 0. Text that is not numeric makes Long.parseLong throw
        // NumberFormatException.
        user.setRank(TextUtils.isEmpty(rankText) ? 0 : Long.parseLong(rankText));
        user.setGameUserId(gameUserId);
        user.setGender(gender);
        return user;
    }

    @Override
    public void fromJSON(JSONObject json, String raw) {
        // When JsonUtil.toJsonObject gives null, every field keeps its previous value. Missing
        // keys become "" or 0, as optString and optInt return.
        JSONObject obj = JsonUtil.toJsonObject(raw, json);
        if (obj != null) {
            this.friendRank = obj.optString("friend_rank");
            this.rank = obj.optString("rank");
            this.score = obj.optString("score");
            this.userId = obj.optString("user_id");
            this.nickname = obj.optString("nick_name");
            this.headUrl = obj.optString("head_url");
            this.gameUserId = obj.optString("login_user_id");
            this.gender = obj.optInt("gender");
            this.isFriend = obj.optInt("is_friend");
        }
    }

}
