// Stand-in for the Qupai video SDK's com.duanqu.qupai.engine.session.MovieExportOptions: the
// encoder settings the app picks, kept as given (the stand-in recorder encodes nothing).
package com.duanqu.qupai.engine.session;

public class MovieExportOptions {
    private String videoProfile, videoPreset, videoTune, muxerKey, muxerValue;
    private int videoBitrate, videoRateCRF, videoLevel;

    public static class Builder {
        private final MovieExportOptions o = new MovieExportOptions();

        public Builder setVideoProfile(String profile) {
            o.videoProfile = profile;
            return this;
        }

        public Builder setVideoBitrate(int bitrate) {
            o.videoBitrate = bitrate;
            return this;
        }

        public Builder setVideoPreset(String preset) {
            o.videoPreset = preset;
            return this;
        }

        public Builder setVideoRateCRF(int crf) {
            o.videoRateCRF = crf;
            return this;
        }

        public Builder setOutputVideoLevel(int level) {
            o.videoLevel = level;
            return this;
        }

        public Builder setOutputVideoTune(String tune) {
            o.videoTune = tune;
            return this;
        }

        public Builder configureMuxer(String key, String value) {
            o.muxerKey = key;
            o.muxerValue = value;
            return this;
        }

        public MovieExportOptions build() {
            return o;
        }
    }
}
