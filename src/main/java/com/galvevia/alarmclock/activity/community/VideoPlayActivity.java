/*
 * Plays one video clip and uploads it with a thumbnail and an editable remark to the server as a
 * multipart POST. onCreate takes the clip path from the LocalVideoInfo parcel when present,
 * otherwise from the "saveFilePath" extra. It sizes the player to a square of the screen width and
 * starts playback once the view has been posted to. The prepared listener stores the clip length
 * in seconds, which uploadMedia sends later. uploadMedia runs on the shared thread pool and hands
 * each outcome back to the main thread through mHandler; on success it closes the screen.
 */
package com.galvevia.alarmclock.activity.community;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.LocalVideoInfo;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.FixedTextureVideoView;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

// 视频播放界面,上传视频到服务器
public class VideoPlayActivity extends BaseActivity implements View.OnClickListener {
    private FixedTextureVideoView myVideoView;

    /**
     * Whole seconds, set in onPrepared; it is still 0 if an upload is sent before the player has
     * prepared.
     */
    private int duration;

    /**
     * Created with the activity, so it is bound to the main looper; Runnables posted from the
     * upload worker run on the UI thread.
     */
    private Handler mHandler =new Handler();

    private TextView videoDuration;

    private ImageView video_stop;

    private String saveFilePath;

    private String remark;

    private EditText remark_Video;

    private final String TAG="VideoPlayActivity";

    private ProgressDialog progressDialog;

    /**
     * Comes from LocalVideoInfo, or else is the clip path with ".png" appended; a clip may have no
     * file at this path.
     */
    private String ThumbnailPath ;//上传到服务器的视频缩略图路径

    private LocalVideoInfo mLocalVideoInfo;//本地视频信息

    @Override
    protected int getContentView() {
        return R.layout.activity_video_play;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("传输中。。。");
        myVideoView = (FixedTextureVideoView) findViewById(R.id.videoView);
        remark_Video = (EditText) findViewById(R.id.remark_Video);
        remark_Video.setOnClickListener(this);
        remark_Video.requestFocus();
       videoDuration = (TextView) findViewById(R.id.videoDuration);
        video_stop = (ImageView) findViewById(R.id.video_stop);
        //根据手机的分辨率计算视频的显示尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int x = dm.widthPixels;
        final int y = 4*x/3;
        Log.i(TAG, "surfaceChanged: x*y:"+x+"*"+y);
        //获得保存文件的路径地址数据
        saveFilePath = getIntent().getStringExtra("saveFilePath");
        remark = getIntent().getStringExtra("remark");
        mLocalVideoInfo = getIntent().getParcelableExtra("LocalVideoInfo");
        // A LocalVideoInfo extra takes precedence over the "saveFilePath" extra for both the video
        // and thumbnail paths.
        if (mLocalVideoInfo!=null){
            saveFilePath=mLocalVideoInfo.getVideoUrl();
            ThumbnailPath = mLocalVideoInfo.getImgUrl();
        }else {
            // Example: "clip.mp4" gives "clip.mp4.png".
            ThumbnailPath=saveFilePath+".png";
        }

        if (saveFilePath != null) {
            Uri uriFrom = Uri.parse(saveFilePath);
            if (uriFrom == null) {
                Toast.makeText(getBaseContext(), "未找到相关视频", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                remark_Video.setText(remark);
                // Deferred by posting to the view, so the size is set and playback starts after
                // the view is attached.
                myVideoView.post(new Runnable() {
                    @Override
                    public void run() {
                        //设置videoView的大小
                        myVideoView.setFixedSize(x, x);
                        Log.i(TAG, "run: videoView.getWidth() * videoView.getHeight():"+ myVideoView.getWidth()+"*"+ myVideoView.getHeight());
                        myVideoView.invalidate();//刷新
                        myVideoView.setVideoPath(saveFilePath);
                        myVideoView.start();
                    }
                });

            }
        } else {
            Toast.makeText(getBaseContext(), "未找到相关视频", Toast.LENGTH_SHORT).show();
            // finish() does not leave onCreate, so the listeners below are still attached to the
            // player.
            finish();
        }
        //监听播放状况
       myVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                video_stop.setVisibility(View.VISIBLE);
            }
        });//播放完之后，自动显示stop
       myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Adds 500 ms before the integer division to round to the nearest second: 9600 ms
                // gives 10 and 9400 ms gives 9. The minutes are fixed at "00", so 9 shows "00:09"
                // and 14 shows "00:14".
                duration = (myVideoView.getDuration()+500)/1000;//四舍五入到秒
                if(duration<10) {
                    videoDuration.setText("00:"+"0"+ duration);
                }else {
                    videoDuration.setText("00:"+duration);
                }
                Log.i(TAG, "onPrepared: \nmp.getVideoHeight()"+mp.getVideoHeight()+"\nmp.getVideoWidth()"+mp.getVideoWidth());
                Log.i(TAG, "onCreate: getDuration:"+myVideoView.getDuration());
            }
        });

    }
    //上传到服务器
    private void uploadMedia(){
        // Shown on the UI thread before the work moves to the pool; every path below dismisses it.
        progressDialog.show();
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(Data.serverIP+"/wake/media/uploadMedia");
                // A null boundary lets the library generate one; UTF-8 keeps the Chinese text in
                // the string parts intact.
                MultipartEntity myEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null, Charset.forName("utf-8"));
                JSONObject json_post = new JSONObject();
                try {
                    //uid用户标识；type为数据类型；duration为时长；remark为备注
                    json_post.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    json_post.put("type", 2);
                    json_post.put("duration",duration);
                    // Appending "" turns the Editable into a String.
                    json_post.put("remark",remark_Video.getText()+"");
                    myEntity.addPart("api_target",new StringBody(Data.api_target));
                    myEntity.addPart("api_input",new StringBody(json_post.toString(), Charset.forName("utf-8")));//防止中文乱码
                    myEntity.addPart("api_client",new StringBody(Data.api_client));
                    // The signature is the MD5 of the exact JSON string sent as api_input,
                    // followed by Data.api_secret, so json_post must not change after this line.
                    myEntity.addPart("api_secret",new StringBody(MD5Util.MD5(json_post.toString()+Data.api_secret)));
                        if(saveFilePath!=null){
                            // The suffix keeps its dot, so "clip.mp4" gives ".mp4". A path with no
                            // dot makes lastIndexOf return -1, and substring then throws; the
                            // catch below reports that as the size or network error.
                            String suffix =saveFilePath.substring(saveFilePath.lastIndexOf("."));
                            String thumbnailSuffix = ThumbnailPath.substring(ThumbnailPath.lastIndexOf("."));
                            // The video and the thumbnail share the part name api_files, with the
                            // video added first.
                            myEntity.addPart("api_files",new FileBody(new File(saveFilePath),suffix,"utf-8"));

                            // A clip from VideoRecordActivity has no thumbnail file; it is sent
                            // without one.
                            if (new File(ThumbnailPath).exists()) {
                                myEntity.addPart("api_files",new FileBody(new File(ThumbnailPath),thumbnailSuffix));
                            }
                            Log.i(TAG, "run: "+saveFilePath);
                            Log.i(TAG, "run: "+suffix);
                            Log.i(TAG, "run: "+ThumbnailPath);
                            Log.i(TAG, "run: "+thumbnailSuffix);
                        }
                    httpPost.setEntity(myEntity);
                    // Blocks this pool thread until the server answers or the request fails.
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    Log.i("uploadMedia",""+httpResponse.getStatusLine().getStatusCode());
                    // Any non-200 status gets the same generic toast; the screen stays open so the
                    // user can retry.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final String result = EntityUtils.toString(httpResponse.getEntity(),	"utf-8");
                        Log.i(TAG, "run: result:"+result);
                        JSONObject response = new JSONObject(result);
                        // getString throws if "code" or "errorMsg" is missing, and the catch below
                        // handles that.
                        final String code = response.getString("code");
                        final String errorMsg = response.getString("errorMsg");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the code "1" counts as success and closes the screen. Any
                                // other code shows the server's errorMsg and leaves the screen
                                // open.
                                if ("1".equals(code)) {
                                    Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                }else{
                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }else {
                        //提示需在主线程中显示
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "文件过大或者网络异常", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "文件过大或者网络异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    progressDialog.dismiss();
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.remark_Video:
                // The dialog starts from the current remark, and only the confirm button copies
                // the edit back into remark_Video; cancelling keeps the old text.
                View myView = LayoutInflater.from(this).inflate(R.layout.remark_audioplay, null);
                final EditText editText = myView.findViewById(R.id.myRemark_Audio);
                editText.setText(remark_Video.getText());
                new AlertDialog.Builder(this)
                        .setTitle("请输入备注信息")
                        .setView(myView)
                        .setPositiveButton("确定", //设置确定按钮
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        remark_Video.setText(editText.getText());
                                    }
                                })
                        .setNegativeButton("取消",null).show();
                break;
            default:
                break;
    }
    }

    /**
     * Routes views by id: going back closes the screen, submit starts uploadMedia, and the replay
     * icon hides itself and starts the player again.
     */
    public void myOnClick(View view){
        switch (view.getId()){
            case R.id.return_VideoPlayActivity:
                finish();
                break;
            case R.id.submitVideoFile:
                uploadMedia();
                break;
            case R.id.video_stop:
                video_stop.setVisibility(View.GONE);
                myVideoView.start();
                break;
            default:
                break;

        }
    }
}
