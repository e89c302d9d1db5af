/*
 * Holds static video recording settings: three authentication strings, an access token filled in
 * at run time, and encoder constants, some given as option key and value pairs.
 */
package com.galvevia.alarmclock.tools.qupaiutils;

/**
 * 趣拍（视频录制）的设置
 */
public class Contant {
    /**
     * 鉴权参数（在趣拍开放平台申请）
     */
    public static String appkey = "YOUR_QUPAI_APP_KEY";
    public static String appsecret = "YOUR_QUPAI_APP_SECRET";
    public static String space = "YOUR_QUPAI_SPACE";
    /**
     * 鉴权成功后得到
     */
    public static String accessToken;

    /**
     * 视频码率 (bit/s)
     */
    public static final int DEFAULT_BITRATE = 800 * 1000;
    /**
     * x264 编码预设
     */
    public static final String DEFAULT_VIDEO_Preset = "faster";
    public static final int DEFAULT_VIDEO_RATE_CRF = 6;
    public static final int DEFAULT_VIDEO_LEVEL = 30;
    public static final String DEFAULT_VIDEO_TUNE = "zerolatency";
    /**
     * mp4 的 moov 放在文件头，可边下边播
     */
    public static final String DEFAULT_VIDEO_MOV_FLAGS_KEY = "movflags";
    /**
     * Paired with the key above as one option name and value.
     */
    public static final String DEFAULT_VIDEO_MOV_FLAGS_VALUE = "+faststart";
    /**
     * 最短录制时长（秒）
     */
    public static final int DEFAULT_DURATION_LIMIT_MIN = 2;
}
