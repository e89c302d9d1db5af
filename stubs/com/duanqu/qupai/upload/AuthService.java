// Stand-in for the Qupai video SDK's com.duanqu.qupai.upload.AuthService: no auth server;
// startAuth reports onAuthComplte on the main thread with a fresh access token.
package com.duanqu.qupai.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AuthService {
    private static final AuthService INSTANCE = new AuthService();
    private QupaiAuthListener listener;

    public static AuthService getInstance() {
        return INSTANCE;
    }

    public void setQupaiAuthListener(QupaiAuthListener listener) {
        this.listener = listener;
    }

    public void startAuth(Context context, String appKey, String appSecret, String space) {
        final QupaiAuthListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onAuthComplte(200, UUID.randomUUID().toString());
                }
            }
        });
    }
}
