// Stand-in for the Qupai camera recorder screen: records nothing. It writes a small placeholder
// file at the video path and a plain grey PNG of the asked size at the thumbnail path, then
// finishes with RESULT_OK and the intent EditorResult reads.
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.duanqu.qupai.editor.EditorResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QupaiRecordActivity extends Activity {
    static final String EXTRA_THUMBNAIL_WIDTH = "qupai.thumbnailWidth";
    static final String EXTRA_THUMBNAIL_HEIGHT = "qupai.thumbnailHeight";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String video = getIntent().getStringExtra(EditorResult.EXTRA_PATH);
        String thumbnail = getIntent().getStringExtra(EditorResult.EXTRA_THUMBNAIL);
        int width = Math.max(1, getIntent().getIntExtra(EXTRA_THUMBNAIL_WIDTH, 1));
        int height = Math.max(1, getIntent().getIntExtra(EXTRA_THUMBNAIL_HEIGHT, 1));
        try {
            write(video, "placeholder recording\n".getBytes());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            FileOutputStream out = open(thumbnail);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        } catch (IOException e) {
            Log.e("QupaiRecord", "cannot write the recording", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static void write(String path, byte[] bytes) throws IOException {
        FileOutputStream out = open(path);
        out.write(bytes);
        out.close();
    }

    private static FileOutputStream open(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
