package com.lanvotec.net;

/**
 * The result is passed as data to every KTNetModelParser method. response can be null.
 */
public interface KTNetMIMEDataParser {
	/**
	 * parse MIME-type response data for a request 
	 */
	Object parseMIMEData(KTNetRequest request,KTNetResponse response);
}
