/*
 * Holds the limits the analytics plugin reads: buffer size forcing a flush, stored-event cap, and
 * trim batch size.
 */
package com.lanvotec.plugin.analytics.um4kt;

public class UMAnalyticsConfig {
    /** session延续时长，默认30秒 */
    long sessionContinueMillis = 30 * 1000;

    /** 数据发送时间间隔，默认40秒 */
    long sendIntervalMillis = 40 * 1000;

    /** 最大缓存事件数 */
    int maxCachedEvents = 30;

    /** 最大存储事件数，超出时需要丢弃掉一些事件 */
    int maxStoredEvents = 200;

    /** 丢弃事件时，每批的事件数 */
    int trimBatchSize = 50;
}
