package com.galvevia.alarmclock.bean;

/**
 * One audio file found in MediaStore, with the pinyin used for sorting and the sidebar letter.
 */
public class LocalAudioInfo {
    private String audioUrl;//文件路径
    private long duration;//时长，毫秒
    private String title;//文件名
    private String pinYin;
    private String firstPinYin;//"A"-"Z" 或 "#"

    public LocalAudioInfo(String audioUrl, long duration, String audioName) {
        this.audioUrl = audioUrl;
        this.duration = duration;
        this.title = audioName;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    public String getFirstPinYin() {
        return firstPinYin;
    }

    public void setFirstPinYin(String firstPinYin) {
        this.firstPinYin = firstPinYin;
    }
}
