// Stand-in for the Qupai video SDK's com.duanqu.qupai.android.app.QupaiServiceImpl:
// showRecordPage starts QupaiRecordActivity for a result in place of the camera recorder.
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.content.Intent;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.recorder.EditorCreateInfo;

public class QupaiServiceImpl {
    private final EditorCreateInfo info;

    private QupaiServiceImpl(EditorCreateInfo info) {
        this.info = info;
    }

    public void showRecordPage(Activity activity, int requestCode) {
        // Reports the configured shortest length as the recording's length in milliseconds (2.5 s
        // gives 2500), or 0 without session settings, instead of the length actually recorded.
        long durationMs = info.getSessionCreateInfo() == null ? 0
                : (long) (info.getSessionCreateInfo().getOutputDurationMin() * 1000);
        Intent intent = new Intent(activity, QupaiRecordActivity.class)
                .putExtra(EditorResult.EXTRA_PATH, info.getOutputVideoPath())
                .putExtra(EditorResult.EXTRA_THUMBNAIL, info.getOutputThumbnailPath())
                .putExtra(EditorResult.EXTRA_DURATION, durationMs)
                .putExtra(QupaiRecordActivity.EXTRA_THUMBNAIL_WIDTH, info.getOutputThumbnailWidth())
                .putExtra(QupaiRecordActivity.EXTRA_THUMBNAIL_HEIGHT, info.getOutputThumbnailHeight());
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Builder {
        private EditorCreateInfo info;

        public Builder setEditorCreateInfo(EditorCreateInfo info) {
            this.info = info;
            return this;
        }

        public QupaiServiceImpl build() {
            return new QupaiServiceImpl(info);
        }
    }
}
