// Stand-in for the Qupai video SDK's com.duanqu.qupai.recorder.EditorCreateInfo: where the
// recorder writes the video and its thumbnail, and with which settings.
package com.duanqu.qupai.recorder;

import android.content.Intent;

import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

public class EditorCreateInfo {
    private VideoSessionCreateInfo sessionCreateInfo;
    private Intent nextIntent;
    private int thumbnailWidth, thumbnailHeight;
    private String outputVideoPath, outputThumbnailPath;

    public void setSessionCreateInfo(VideoSessionCreateInfo info) {
        sessionCreateInfo = info;
    }

    public VideoSessionCreateInfo getSessionCreateInfo() {
        return sessionCreateInfo;
    }

    public void setNextIntent(Intent intent) {
        nextIntent = intent;
    }

    public void setOutputThumbnailSize(int width, int height) {
        thumbnailWidth = width;
        thumbnailHeight = height;
    }

    public int getOutputThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getOutputThumbnailHeight() {
        return thumbnailHeight;
    }

    public void setOutputVideoPath(String path) {
        outputVideoPath = path;
    }

    public String getOutputVideoPath() {
        return outputVideoPath;
    }

    public void setOutputThumbnailPath(String path) {
        outputThumbnailPath = path;
    }

    public String getOutputThumbnailPath() {
        return outputThumbnailPath;
    }
}
