// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb: the signed-in account of one
// platform. Its id is derived from the platform name and the device id, so it stays the same on
// this device; the icon URL ends in its size ("/40"). Empty until authorize().
package cn.sharesdk.framework;

import java.util.UUID;

public class PlatformDb {
    private final String platformName;
    private final String userId;

    PlatformDb(String platformName, String deviceId) {
        this.platformName = platformName;
        this.userId = platformName == null ? null : UUID.nameUUIDFromBytes(
                (platformName + ":" + deviceId).getBytes()).toString().replace("-", "");
    }

    public String getPlatformNname() {
        return platformName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userId == null ? null : platformName + "_" + userId.substring(0, 6);
    }

    public String getUserIcon() {
        return userId == null ? null : "http://localhost/" + platformName + "/" + userId + "/40";
    }

    public String getUserGender() {
        return userId == null ? null : "m";
    }
}
