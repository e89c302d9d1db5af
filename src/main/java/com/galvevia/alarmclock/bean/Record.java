/*
 * Mutable holder for one uploaded media record; setters fill every field, but getters exist only
 * for id, remark, status, type, createdate and scaleimage.
 */
package com.galvevia.alarmclock.bean;

/**
 * One uploaded audio or video record from /wake/media/getMediaList.
 */
public class Record {
    /**
     * Ints default to 0 when unset, which matches neither a status code nor a type code.
     */
    private int id;
    /**
     * uid, duration, url and image are write-only here: nothing in this class reads them back.
     */
    private int uid;
    private String remark;
    private int duration;
    private int status;//1:审核通过，2:审核未通过
    private int type;//1:音频，2:视频
    /**
     * The creation date is kept as the string set; nothing here parses it.
     */
    private String createdate;
    private String url;
    /**
     * image and scaleimage are independent fields; nothing here derives one from the other.
     */
    private String image;
    private String scaleimage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getScaleimage() {
        return scaleimage;
    }

    public void setScaleimage(String scaleimage) {
        this.scaleimage = scaleimage;
    }
}
