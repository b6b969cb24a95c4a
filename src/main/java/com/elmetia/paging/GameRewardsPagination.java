/*
 * Parses a page of reward items with msg_id, signature and redeem_code. It then checks the server
 * signature by hashing the app secret with either a message id, or a timestamp and redeem code,
 * plus the items. Both checks read items, so they need fromJSON first and items that are
 * KTRewardItem.
 */
package com.elmetia.paging;

import com.lanvotec.util.KTLog;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination extends Paginator {
	
	public String msgId;
	public String signature;
	public String redeemCode;

	public GameRewardsPagination(String listKey, Class itemClass) {
		super(listKey, itemClass);
	}
	
	@Override
	public void fromJSON(JSONObject jsonObj, String jsonStr) {
		super.fromJSON(jsonObj, jsonStr);
		
		msgId = jsonObj.optString("msg_id");
		signature = jsonObj.optString("signature");
		redeemCode = jsonObj.optString("redeem_code");
		
		JSONArray contentArray = jsonObj.optJSONArray(listKey);
		int len = contentArray == null ? 0 : contentArray.length();
		items = new ArrayList<JSONModel>();
        for (int i = 0; i < len; i++) {
        	if(itemClass != null && JSONModel.class.isAssignableFrom(itemClass)){
    			try {
					Object obj = itemClass.newInstance();
					((JSONModel) obj).fromJSON(contentArray.optJSONObject(i), jsonStr);
					items.add((JSONModel)obj);
				} catch (InstantiationException e) {
					KTLog.d("KTGameRewardsPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTGameRewardsPagination", "", e);
				}
        	}
        }
	}
	
	public boolean verifyMsgSignature(String msgId){
		ArrayList<JSONModel> contents = getItems();
		String baseString = "";
		String str = "";
		boolean isFirst = true;
		for (JSONModel jsonModel : contents) {
			// Items are joined as typeId%3Dvalue pairs separated by %26, the percent-encoded forms
			// of = and &; items (1,100) and (2,5) give "1%3D100%262%3D5", and an empty list gives
			// "".
			str += (isFirst ? "" : "%26") + ((KTRewardItem)jsonModel).getTypeId() + "%3D" + ((KTRewardItem) jsonModel).getValue();
			isFirst = false;
		}
		
		baseString = msgId + str;

		String signString = null;
		String singedAppSecret = ElmeTiaCore.getAppSecret();
		// Hashes the app secret, then the msgId argument (not the parsed msgId field), then the
		// pairs, and compares case-insensitively, so letter case in the signature doesn't matter.
		signString = com.lanvotec.util.HashUtils.hash(singedAppSecret + baseString);
		return signString.equalsIgnoreCase(signature);
	}
	
	public boolean verifyTimestampSignature(long timestamp){
		ArrayList<JSONModel> contents = getItems();
		String baseString = "";
		String str = "";
		boolean isFirst = true;
		for (JSONModel jsonModel : contents) {
			str += (isFirst ? "" : "%26") + ((KTRewardItem)jsonModel).getTypeId() + "%3D" + ((KTRewardItem) jsonModel).getValue();
			isFirst = false;
		}
		
		baseString =  str;
		String signString = null;
		String singedAppSecret = ElmeTiaCore.getAppSecret();
		// The order here is secret, timestamp as decimal digits, redeemCode, then the pairs; for
		// example, timestamp 1700 and code "AB" give secret + "1700AB" + pairs.
		signString = com.lanvotec.util.HashUtils.hash(singedAppSecret + timestamp + redeemCode + baseString);
		return signString.equalsIgnoreCase(signature);
	}
}
