package com.elmetia.chat;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class KTChatMessage {

	public static final int MESSAGETYPE_AUDIO 		= 1;
	public static final int MESSAGETYPE_IMAGE 		= 2;
	public static final int MESSAGETYPE_TEXT  		= 3;
	public static final int MESSAGETYPE_USERDATA    = 4;
	
	public static final int STATUS_CREATE = 0;
    public static final int STATUS_ACK_UNREAD = 1;
    public static final int STATUS_ACK_READ = 2;
    public static final int STATUS_SENDING = 3;
    public static final int STATUS_SENT = 4;
    public static final int STATUS_SENDFAILED = 5;
	
	public String 			recordId;
    public String 			messageId;
    public long 			time;
    public int 				type;
    public int				status;
    public String 			text;
    public byte[] 			userData;
    public KTChatTarget 	receiver;
    public KTChatTarget 	sender;
    public KTChatMedia 		media;
    
    private JSONObject extras;
    
    /**
     * 获取int类型的额外属性值
     * @param key 获取属性值的键
     * @param defaultValue 键找不到对应属性值时返回的默认值 
     * @return 对应键的属性值或者默认值
     */
    public int getIntExtra(String key, int defaultValue) {
        return extras == null ? defaultValue : extras.optInt(key, defaultValue);
    }
    /**
     * 获取long类型的额外属性值
     * @param key 获取属性值的键
     * @param defaultValue 键找不到对应属性值时返回的默认值 
     * @return 对应键的属性值或者默认值
     */
    public long getLongExtra(String key, long defaultValue) {
        return extras == null ? defaultValue : extras.optLong(key, defaultValue);
    }
    /**
     * 获取字符串类型的额外属性值
     * @param key 获取属性值的键
     * @param defaultValue 键找不到对应属性值时返回的默认值 
     * @return 对应键的属性值或者默认值
     */
    public String getStringExtra(String key, String defaultValue) {
        return extras == null ? defaultValue : extras.optString(key, defaultValue);
    }
    /**
     * 获取boolean类型的额外属性值
     * @param key 获取属性值的键
     * @param defaultValue 键找不到对应属性值时返回的默认值 
     * @return 对应键的属性值或者默认值
     */
    public boolean getBooleanExtra(String key, boolean defaultValue) {
        return extras == null ? defaultValue : extras.optBoolean(key, defaultValue);
    }

    private JSONObject ensureExtras() {
        if (extras == null) {
            extras = new JSONObject();
        }
        return extras;
    }

    /**
     * 设置int类型的额外属性值
     * @param key 设置属性值的键
     * @param value 属性值
     */
    public void putIntExtra(String key, int value) {
        try {
            ensureExtras().put(key, value);
        } catch (JSONException e) {
            // do nothing.
        }
    }
    /**
     * 设置long类型的额外属性值
     * @param key 设置属性值的键
     * @param value 属性值
     */
    public void putLongExtra(String key, long value) {
        try {
            ensureExtras().put(key, value);
        } catch (JSONException e) {
            // do nothing.
        }
    }
    /**
     * 设置字符串类型的额外属性值
     * @param key 设置属性值的键
     * @param value 属性值
     */
    public void putStringExtra(String key, String value) {
        try {
            ensureExtras().put(key, value);
        } catch (JSONException e) {
            // do nothing.
        }
    }
    /**
     * 设置boolean类型的额外属性值
     * @param key 设置属性值的键
     * @param value 属性值
     */
    public void putBooleanExtra(String key, boolean value) {
        try {
            ensureExtras().put(key, value);
        } catch (JSONException e) {
            // do nothing.
        }
    }
    
    public void setExtra(byte[] data) {
        if(data!=null){
            try {
                extras = new JSONObject(new String(data, "utf-8"));
            } catch (Exception e) {
                // do nothing.
            }
        }
    }
    
    public byte[] getExtra() {
        if(extras!=null){
            try {
                return extras.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                // do nothing.
            }
        }
        return null;
    }
    public void copyValues(KTChatMessage src){
        if(src!=null){
            this.status = src.status;
            this.recordId = src.recordId;
            this.messageId = src.messageId;
            this.time = src.time;
        }
    }
}
