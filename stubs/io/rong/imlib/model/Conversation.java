// Stand-in for the Rong IM SDK's io.rong.imlib.model.Conversation: a private chat with one user.
package io.rong.imlib.model;

public class Conversation {
    private final String targetId;

    public Conversation(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }
}
