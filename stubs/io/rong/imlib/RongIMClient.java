// Stand-in for the Rong IM SDK's io.rong.imlib.RongIMClient: the connect callback and its error
// codes, as RongIM.connect reports them.
package io.rong.imlib;

public class RongIMClient {
    public enum ErrorCode {
        /** connect was called before RongIM.init. */
        NOT_INITIALIZED
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }
}
