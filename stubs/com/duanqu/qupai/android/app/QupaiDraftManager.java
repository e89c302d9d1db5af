// Stand-in for the Qupai video SDK's com.duanqu.qupai.android.app.QupaiDraftManager: the
// stand-in recorder keeps no drafts, so there is nothing to delete (the recording stays).
package com.duanqu.qupai.android.app;

import android.content.Intent;

public class QupaiDraftManager {
    public void deleteDraft(Intent data) {
    }
}
