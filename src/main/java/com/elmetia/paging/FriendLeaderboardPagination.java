/*
 * Parses a friend leaderboard page from JSON and converts it into a KTLeaderboardPaginator.
 * fromJSON runs the Paginator parse, then reads the leaderboard fields and rebuilds items from the
 * array under listKey. toLeaderboardPaginator copies those fields and turns every item into a
 * KTUser, so it reads the state that fromJSON fills.
 */
package com.elmetia.paging;

import com.lanvotec.util.KTLog;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.RankedUser;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendLeaderboardPagination extends Paginator {
	
	public String leaderboardId;
	public String leaderboardName;
	public String leaderboardIcon;
	public int myRank;
	public String myScore;
	public String periodicalSummaryId;
	
	public FriendLeaderboardPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}

	
	/**
	 * Total is copied as parsed, while itemCount is the size of this page's list; for example, a
	 * total of 57 with 20 items gives itemCount 20.
	 */
	public KTLeaderboardPaginator toLeaderboardPaginator(){
		KTLeaderboardPaginator leaderboardPagination = new KTLeaderboardPaginator();
		leaderboardPagination.setLeaderboardIcon(leaderboardIcon);
		leaderboardPagination.setLeaderboardId(leaderboardId);
		leaderboardPagination.setLeaderboardName(leaderboardName);
		leaderboardPagination.setNextCursor(nextCursorStr);
		leaderboardPagination.setPreviousCursor(previousCursorStr);
		leaderboardPagination.setTotal(total);
		leaderboardPagination.setMyRank(myRank);
		leaderboardPagination.setMyScore(myScore);
		leaderboardPagination.setPeriodicalSummaryId(periodicalSummaryId);
		
		ArrayList<KTUser> userList = new ArrayList<KTUser>();
		for(JSONModel mode: items){
			// Every item must be a RankedUser, so itemClass needs to be RankedUser or a subclass,
			// or this cast throws ClassCastException.
			RankedUser ktMode = (RankedUser) mode;
			KTUser user = ktMode.toKTUser();
			userList.add(user);
		}
		leaderboardPagination.setItemCount(userList.size());
		leaderboardPagination.setUsers(userList);
		return leaderboardPagination;
	}
	
	@Override
    public void fromJSON(JSONObject jsonObj, String jsonStr) {
        super.fromJSON(jsonObj, jsonStr);
        
        // A null object skips this block, leaving the fields and items as they were before this
        // override ran.
        if (jsonObj != null) {
        	leaderboardId = jsonObj.optString("leaderboard_id");
        	leaderboardName = jsonObj.optString("leaderboard_name");
        	leaderboardIcon = jsonObj.optString("leaderboard_icon");
        	// These cursor and total fields are inherited from Paginator and are set again here
        	// after super.fromJSON, so these values win; a missing key yields an empty string or
        	// 0.
        	previousCursorStr = jsonObj.optString("previous_cursor_str");
        	nextCursorStr = jsonObj.optString("next_cursor_str");
        	total = jsonObj.optInt("total");
        	myRank = jsonObj.optInt("my_rank");
        	myScore = jsonObj.optString("my_score");
        	periodicalSummaryId = jsonObj.optString("periodical_summary_id");
        	JSONArray gameArray = jsonObj.optJSONArray(listKey);
    		int len = gameArray == null ? 0 : gameArray.length();
    		// The list is replaced, not appended to, so each call holds only this page.
    		items = new ArrayList<JSONModel>();
            for (int i = 0; i < len; i++) {
            	// Items are built only when itemClass is a JSONModel type, otherwise the list
            	// stays empty; an element whose class cannot be instantiated is logged and
            	// skipped.
            	if(itemClass != null && JSONModel.class.isAssignableFrom(itemClass)){
        			try {
						Object obj = itemClass.newInstance();
						((JSONModel) obj).fromJSON(gameArray.optJSONObject(i), jsonStr);
						items.add((JSONModel)obj);
					} catch (InstantiationException e) {
						KTLog.d("KTFriendLeaderboardPagination", "", e);
					} catch (IllegalAccessException e) {
						KTLog.d("KTFriendLeaderboardPagination", "", e);
					}
            	}
            }
        }
	}
}
