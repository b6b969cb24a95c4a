/*
 * Sends the two redeem-code requests and returns each request's tag from
 * NetRequestFactory.sendRequest. Both parse the response's contents entries as KTRewardItem into a
 * GameRewardsPagination, which is handed to the listener.
 */
package com.elmetia.redeem;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ServerConfig;
import com.elmetia.network.dispatch.NetRequestFactory;
import com.elmetia.open.KTRewardItem;
import com.elmetia.paging.GameRewardsPagination;

public class RedeemApi {
	public static int requestRedeemCheck(String redeem_code,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("game/redeem/check"), false, listener);
		request.addParameter("redeem_code", redeem_code);
		GameRewardsPagination pagination = new GameRewardsPagination("contents",
				KTRewardItem.class);
		request.setSuccessObject(pagination);
		request.setHttpMethod(1);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Also sends the caller's time value, which RedeemResultController later checks against the
	 * response's timestamp signature.
	 */
	public static int requestRedeemUsage(String redeem_code, long time,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("game/redeem/usage"), true, listener);
		request.addParameter("redeem_code", redeem_code);
		request.addParameter("time", time);
		request.setHttpMethod(1);
		GameRewardsPagination pagination = new GameRewardsPagination("contents",
				KTRewardItem.class);
		request.setSuccessObject(pagination);
		return NetRequestFactory.sendRequest(request);

	}
}
