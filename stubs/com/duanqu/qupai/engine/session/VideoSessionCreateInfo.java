// Stand-in for the Qupai video SDK's com.duanqu.qupai.engine.session.VideoSessionCreateInfo: the
// recorder settings the app picks, kept as given. The stand-in recorder reads the shortest
// length (seconds) as the length of its recording.
package com.duanqu.qupai.engine.session;

public class VideoSessionCreateInfo {
    private float durationLimit, durationMin, captureHeight;
    private MovieExportOptions movieExportOptions;
    private int beautyProgress, cameraFacing, videoWidth, videoHeight;
    private boolean beautySkinOn, beautySkinViewOn, flashLightOn, timelineTimeIndicator;

    public float getOutputDurationMin() {
        return durationMin;
    }

    public static class Builder {
        private final VideoSessionCreateInfo i = new VideoSessionCreateInfo();

        public Builder setOutputDurationLimit(float seconds) {
            i.durationLimit = seconds;
            return this;
        }

        public Builder setOutputDurationMin(float seconds) {
            i.durationMin = seconds;
            return this;
        }

        public Builder setMovieExportOptions(MovieExportOptions options) {
            i.movieExportOptions = options;
            return this;
        }

        public Builder setBeautyProgress(int progress) {
            i.beautyProgress = progress;
            return this;
        }

        public Builder setBeautySkinOn(boolean on) {
            i.beautySkinOn = on;
            return this;
        }

        public Builder setCameraFacing(int facing) {
            i.cameraFacing = facing;
            return this;
        }

        public Builder setVideoSize(int width, int height) {
            i.videoWidth = width;
            i.videoHeight = height;
            return this;
        }

        public Builder setCaptureHeight(float height) {
            i.captureHeight = height;
            return this;
        }

        public Builder setBeautySkinViewOn(boolean on) {
            i.beautySkinViewOn = on;
            return this;
        }

        public Builder setFlashLightOn(boolean on) {
            i.flashLightOn = on;
            return this;
        }

        public Builder setTimelineTimeIndicator(boolean on) {
            i.timelineTimeIndicator = on;
            return this;
        }

        public VideoSessionCreateInfo build() {
            return i;
        }
    }
}
