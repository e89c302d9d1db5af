// Stand-in for the Rong push SDK's io.rong.push.notification.PushNotificationMessage: the
// sender's name carried by a push notification intent.
package io.rong.push.notification;

public class PushNotificationMessage {
    private final String targetUserName;

    public PushNotificationMessage(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    @Override
    public String toString() {
        return "PushNotificationMessage{targetUserName=" + targetUserName + "}";
    }
}
