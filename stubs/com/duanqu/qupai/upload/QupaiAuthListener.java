// Stand-in for the Qupai video SDK's com.duanqu.qupai.upload.QupaiAuthListener (the SDK's
// spelling "onAuthComplte" is kept, as the app overrides it).
package com.duanqu.qupai.upload;

public interface QupaiAuthListener {
    void onAuthError(int errorCode, String msg);

    void onAuthComplte(int responseCode, String responseMessage);
}
