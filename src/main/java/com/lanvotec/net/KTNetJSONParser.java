/*
 * Singleton MIME parser that decodes a response's raw bytes as UTF-8 and builds an org.json
 * JSONObject from them. A null response, null raw data or text that is not a JSON object yields
 * null, and any parse exception is logged at debug level.
 */
package com.lanvotec.net;

import com.lanvotec.util.KTLog;

import org.json.JSONObject;

public class KTNetJSONParser implements KTNetMIMEDataParser {

    private static KTNetJSONParser instance;

    private KTNetJSONParser() {

    }

    public static synchronized KTNetJSONParser getInstance() {
        if (instance == null) {
            instance = new KTNetJSONParser();
        }
        return instance;
    }

    @Override
    public Object parseMIMEData(KTNetRequest request, KTNetResponse response) {
        if (response != null && response.getRawData() != null) {
            try {
                String s = new String(response.getRawData(), "utf-8");

                if (KTLog.isLogOn()) {
                    KTLog.v("KTNetJSONParser", "[parsejson]:\n" + s);
                }
                JSONObject obj = new JSONObject(s);
                return obj;
            } catch (Exception e) {
                KTLog.d("KTNetJSONParser", "", e);
            }
        }
        return null;
    }

}
