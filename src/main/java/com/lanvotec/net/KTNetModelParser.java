/*
 * Model parser contract used by KTNetDefaultDispatcher; checkSuccess decides which of the two
 * parse methods runs.
 */
package com.lanvotec.net;

public interface KTNetModelParser {
	/**
	 * check whether succeeded or not
	 */
	boolean checkSuccess(KTNetRequest request,KTNetResponse response,Object data);
	
	Object parseSuccessModel(KTNetRequest request,KTNetResponse response,Object data);

	Object parseFailureModel(KTNetRequest request,KTNetResponse response,Object data);
}
