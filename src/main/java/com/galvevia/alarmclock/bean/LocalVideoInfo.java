/*
 * Immutable video entry holding a thumbnail path, a title and a video path; it travels between
 * components as a Parcel, written and read back in the same field order.
 */
package com.galvevia.alarmclock.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video found in MediaStore: its cached thumbnail, title and file path. Passed to
 * VideoPlayActivity as the Intent extra "LocalVideoInfo".
 */
public class LocalVideoInfo implements Parcelable {
    private String imgUrl;//缩略图路径
    private String title;
    private String videoUrl;//视频路径

    public LocalVideoInfo(String imgUrl, String title, String videoUrl) {
        this.imgUrl = imgUrl;
        this.title = title;
        this.videoUrl = videoUrl;
    }

    /**
     * Reads fields in the order writeToParcel writes them (imgUrl, title, videoUrl); changing one
     * side without the other swaps values.
     */
    protected LocalVideoInfo(Parcel in) {
        imgUrl = in.readString();
        title = in.readString();
        videoUrl = in.readString();
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imgUrl);
        dest.writeString(title);
        dest.writeString(videoUrl);
    }

    /**
     * Android unmarshals a Parcelable through this static field named CREATOR; newArray only
     * allocates an empty array.
     */
    public static final Creator<LocalVideoInfo> CREATOR = new Creator<LocalVideoInfo>() {
        @Override
        public LocalVideoInfo createFromParcel(Parcel in) {
            return new LocalVideoInfo(in);
        }

        @Override
        public LocalVideoInfo[] newArray(int size) {
            return new LocalVideoInfo[size];
        }
    };
}
