package com.elmetia.chat;

public class KTChatMedia {
    /** 没有正在下载的媒体文件 */
    public int STATUS_DOWNLOAD_DEFAULT = 0;
    /** 上次下载失败 */
    public int STATUS_DOWNLOAD_FAILED = 1;
    /** 文件已经下载完毕 */
    public int STATUS_DOWNLOADED = 2;
    /** 文件正在下载 */
    public int STATUS_DOWNLOADING = 3;

    public String largeImagePath;
    /** 媒体文件路径 */
    public String path;

    public int status;
}
