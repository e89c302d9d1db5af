/*
 * Shows the device's videos in a grid, each with a small PNG thumbnail, and opens a tapped video
 * in VideoPlayActivity by passing its LocalVideoInfo. getLocalMedia runs the media query on
 * CrashApplication.imageManager's thread pool. For each video it reuses a cached thumbnail file or
 * creates and saves one, then builds the adapter on the UI thread. A video whose thumbnail cannot
 * be saved is left out of the grid.
 */
package com.galvevia.alarmclock.activity.community.media;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.community.VideoPlayActivity;
import com.galvevia.alarmclock.adapter.LocalVideoAdapter;
import com.galvevia.alarmclock.bean.ImageLoader;
import com.galvevia.alarmclock.bean.LocalVideoInfo;
import com.galvevia.alarmclock.tools.IOUtil;
import com.galvevia.alarmclock.tools.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalVideoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final String TAG = "LocalVideoActivity";
    private GridView gridView;
    private ContentResolver resolver;
    private ImageView ivBack;
    private String saveFilePath;
    private LocalVideoAdapter adapter;
    private ProgressDialog progressDialog;

    private List<LocalVideoInfo> dataList = new ArrayList<>();
    /**
     * Thumbnails are stored here as the title plus ".png". The file name depends only on the
     * title, so videos with equal titles map to one file.
     */
    public String MEDIA_THUMB_PATH = CrashApplication.imageManager.getCacheFolder("localVideoThumb").getAbsolutePath();

    @Override
    protected int getContentView() {
        return R.layout.local_video_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLocalMedia shows this dialog, and the worker dismisses it when it finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在载入数据...");
        Log.i(TAG, "testvideo1: ");
        initView();
        resolver = this.getContentResolver();
        // This call must come after initView and the resolver assignment, because the worker
        // queries through resolver and its UI callback sets the adapter on gridView.
        getLocalMedia();
    }

    void initView(){
        ivBack = (ImageView) findViewById(R.id.return_RecordListActivity);
        gridView = (GridView) findViewById(R.id.video_grid);
        gridView.setOnItemClickListener(this);
    }

    public void onClick(View v) {
        // Only the back image looked up in initView finishes the activity; other views do nothing.
        if (v == ivBack)
            this.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (dataList == null || dataList.size() == 0)
            return;
        Intent intent = new Intent(LocalVideoActivity.this, VideoPlayActivity.class);
        // The whole LocalVideoInfo is sent as the "LocalVideoInfo" extra, so LocalVideoInfo must
        // be Parcelable or Serializable for this putExtra call to compile.
        intent.putExtra("LocalVideoInfo",dataList.get(position));
        startActivity(intent);
    }

    private void getLocalMedia(){
        progressDialog.show();
        // Querying and thumbnail work run off the main thread. The list and any toast are handed
        // back through runOnUiThread.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "MEDIA_THUMB_PATH: "+MEDIA_THUMB_PATH);
                Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Video.VideoColumns.DATA,
                        MediaStore.Video.VideoColumns.DATE_ADDED,
                        MediaStore.Video.VideoColumns.SIZE,
                        MediaStore.Video.VideoColumns.TITLE, }, null, null, MediaStore.Video.Media.DATE_ADDED);

                // After the moveToNext emptiness check, the loop starts at the last row and walks
                // back over rows sorted by DATE_ADDED ascending, so the grid shows the newest
                // videos first.
                if (cursor!= null && cursor.moveToNext()) {
                    List<LocalVideoInfo> dataListCache = new ArrayList<>();
                    cursor.moveToLast();
                    do {
                        try {
                            String videoUrl = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));// 这里获取的是视频的路径，如果要获取图片则改为：MediaStore.Images.Media.DATA
                            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                            String thumbPath = MEDIA_THUMB_PATH+"/"+title+".png";
                            // An existing thumbnail file is reused, so a video is decoded only
                            // when its file is absent.
                            if (IOUtil.fileExist(thumbPath)){
                                LocalVideoInfo info = new LocalVideoInfo(thumbPath, title, videoUrl);
                                dataListCache.add(info);
                            }else {
                                //如果不存在，则生成缩略图
                                if (!IOUtil.fileExist(MEDIA_THUMB_PATH)){
                                    // The folder is created the first time it is needed, before
                                    // the first save into it.
                                    new File(MEDIA_THUMB_PATH).mkdirs();
                                }
                                // The frame is requested as MICRO_KIND and then cropped to the
                                // square size passed here.
                                Bitmap thumbnail = getVideoThumbnail(videoUrl, ScreenUtil.dip2px(LocalVideoActivity.this,60),
                                        ScreenUtil.dip2px(LocalVideoActivity.this,60),
                                        MediaStore.Images.Thumbnails.MICRO_KIND);
                                //保存
                                boolean saved = IOUtil.saveBitmap(thumbPath, thumbnail,90);
                                // If saving fails, the video is not added. The toast goes through
                                // runOnUiThread because this code runs on a pool thread.
                                if(saved){
                                    LocalVideoInfo info = new LocalVideoInfo(thumbPath, title, videoUrl);
                                    dataListCache.add(info);
                                }else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LocalVideoActivity.this, "文件缩略图保存失败,请检查内存!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // The bitmap is released after saving, since the list keeps only
                                // the file path; the null check covers a null thumbnail.
                                if (thumbnail!=null && !thumbnail.isRecycled()){
                                    thumbnail.recycle();
                                }
                            }
                        } catch (Exception e) {
                            // An exception on one row skips only that video.
                            e.printStackTrace();
                        }
                    }while (cursor.moveToPrevious());//移动到上一条,如果存在则进入循环
                    cursor.close(); // 一定要关闭

                    // The worker thread replaces dataList, and the UI runnable posted right after
                    // reads it.
                    dataList = dataListCache;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new LocalVideoAdapter(LocalVideoActivity.this, dataList, ImageLoader.getInstance());
                            gridView.setAdapter(adapter);
                            // isShowing guards the dismiss in case the dialog is already gone.
                            if (progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                    });
                } else {
                    progressDialog.dismiss();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public Bitmap getVideoThumbnail(String videoPath, int width, int height,
                                    int kind) {
        // 获取视频的缩略图
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        // extractThumbnail center-crops the frame to width by height. OPTIONS_RECYCLE_INPUT
        // recycles the full-size frame, so only the returned bitmap stays usable.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    //播放视频  调用系统播放器播放视频
    private void playVideo(String videoPath){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = "";
        // The MIME type is "video/" plus the lowercase extension. "/sdcard/Clip.MOV" gives
        // "video/mov", and a path with none of the four endings gives just "video/".
        if (videoPath.toLowerCase().endsWith(".mp4")) {
            extension = "mp4";
        } else if (videoPath.toLowerCase().endsWith(".3gp")) {
            extension = "3gp";
        } else if (videoPath.toLowerCase().endsWith(".mov")) {
            extension = "mov";
        } else if (videoPath.toLowerCase().endsWith(".wmv")) {
            extension = "wmv";
        }
        intent.setDataAndType(Uri.parse(videoPath),"video/" + extension);
        startActivity(intent);
    }

}
