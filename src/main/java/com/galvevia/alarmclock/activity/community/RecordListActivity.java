/*
 * Loads the user's recorded audio or video items from a server into a pull-to-refresh list and
 * lets the user play, forward or delete one. The intent extras status and type are read once in
 * onCreate and sent with every getMediaList request. The type value also picks audio or video
 * handling in every later step. Network calls run on the thread pool of
 * CrashApplication.imageManager and return results through runOnUiThread or mHandler, which is
 * where the list behind the adapter is refilled or trimmed. A tap sets position and calls
 * getMedia, which downloads the files and then builds a playback overlay whose buttons come back
 * through onClick, while updateProgressRunnable or updateVideoProgressRunnable moves its progress
 * bar every 50 ms.
 */
package com.galvevia.alarmclock.activity.community;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.community.media.LocalAudioActivity;
import com.galvevia.alarmclock.activity.community.media.LocalVideoActivity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_Record;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
import com.galvevia.alarmclock.bean.Record;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.FixedTextureVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordListActivity extends BaseActivity {

    /**
     * The adapter holds this same instance, so every in-place change must be followed by
     * notifyDataSetChanged; indexes into it are list-view positions minus the one header row.
     */
    private List<Record> list = new ArrayList<>();//正式的数据集合

    /**
     * Root container; each playback overlay is added to it at full size and removed again by the
     * close and forward buttons.
     */
    private RelativeLayout relativeLayout_RecordListActivity;

    /**
     * Local copy of the selected item's media file, written by getMedia on a worker thread and
     * read later by playAudio and by the video setup.
     */
    private File saveFilePath;
    /**
     * Local copy of the item's cover image, or null when no file came back; only the audio overlay
     * reads it.
     */
    private File getImagePath;

    /**
     * Shared by getMedia and deleteMedia, and also handed to the media download so the download
     * can report progress in it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created only in audio mode (type 1), so it stays null for video; one player is reused for
     * every item through reset.
     */
    private MediaPlayer myPlayer;
    /**
     * Center icon of the current overlay, shown while playback is paused or finished and hidden
     * while it plays.
     */
    private ImageView playAudioCenterImage_inflater;
    private ProgressBar progressBar_AudioInflater;
    /**
     * Set only when a video overlay is built; the video progress loop checks it for null.
     */
    private FixedTextureVideoView videoView;
    /**
     * Root of the overlay now on screen, audio or video; the close and forward buttons remove this
     * view.
     */
    private View play_audio_inflater;

    /**
     * Set by a tap and read later by the forward button to pick the record's id and remark.
     */
    private int position;//lsitview的选项position


    private MyListViewAdapter_Record myListViewAdapter_Record;
    private MyListViewPullDownAndUp listView;
    /**
     * Sent to the server as status; the value 0 also shows the local-media button. It defaults to
     * 1 when the intent has no extra.
     */
    private int status = 1;
    /**
     * Paging value sent with getMediaList: 0 after a pull-down, otherwise the id of the last
     * record shown.
     */
    private int page = 0;
    /**
     * 1 means audio; any other value is handled as video.
     */
    private int type = 1;//音频文件还是视频

    @Override
    protected int getContentView() {
        return R.layout.record_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once and reused by every download and delete.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在载入数据。。。");

        listView = (MyListViewPullDownAndUp) findViewById(R.id.audioRecordListView);
        relativeLayout_RecordListActivity = (RelativeLayout) findViewById(R.id.relativeLayout_RecordListActivity);

        // The adapter is given the list field itself, not a copy, so the later clear, addAll and
        // remove calls show up after a notify.
        myListViewAdapter_Record = new MyListViewAdapter_Record(this, list);

        listView.setAdapter(myListViewAdapter_Record);

        // Both extras are read before anything depends on them; a missing extra leaves 1, which
        // means audio mode with the local-media button hidden.
        status = getIntent().getIntExtra("status", 1);
        type = getIntent().getIntExtra("type", 1);

        // Only audio mode creates a MediaPlayer; in both modes status 0 shows the local-media
        // button, and video mode also relabels it and the title.
        if (type == 1) {
            myPlayer = new MediaPlayer();
            if (status == 0) {
                TextView localMedia = (TextView) findViewById(R.id.local_media);
                localMedia.setVisibility(View.VISIBLE);
            }
        } else {
            ((TextView) findViewById(R.id.titleName)).setText("视频列表");
            if (status == 0) {
                TextView localMedia = (TextView) findViewById(R.id.local_media);
                localMedia.setVisibility(View.VISIBLE);
                localMedia.setText("本地视频");
            }
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //列表带有头部视图，所以位置减一
                RecordListActivity.this.position = position - 1;

                // With the header at list position 0, a tap on the first record (position 1) gives
                // index 0.
                getMedia(RecordListActivity.this.position);

            }
        });

        // Asks for confirmation before deleting; returning true consumes the long press, so the
        // item click listener does not also start a download.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                new AlertDialog.Builder(RecordListActivity.this).setTitle("是否删除文件？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Uses the same one-row header offset as a tap.
                                deleteMedia(position - 1);

                            }
                        }).setNegativeButton("取消", null).show();

                return true;
            }
        });

        listView.setRefreshListener(new MyListViewPullDownAndUp.RefreshListener() {
            @Override
            public void pullDownRefresh(View v) {

                // Empties the view at once while the reload runs, and page 0 asks for the first
                // batch again.
                RecordListActivity.this.list.clear();
                myListViewAdapter_Record.notifyDataSetChanged();
                RecordListActivity.this.page = 0;
                getMediaList();

            }

            @Override
            public void pullUpRefresh(View v) {

                // Keys the next request by the last record's id; for example, if the last row has
                // id 42, page becomes 42.
                RecordListActivity.this.page = list.get(list.size() - 1).getId();
                getMediaList();

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, including right after onCreate, so the first
        // load happens here and uses whatever page currently holds.
        getMediaList();

    }

    @Override
    protected void onDestroy() {
        // Only audio mode has a player, so video mode skips this block.
        if (myPlayer != null) {
            if (myPlayer.isPlaying()) {
                myPlayer.stop();
            }
            // The progress loop must not read the player once it is released.
            mHandler.removeCallbacks(updateProgressRunnable);
            myPlayer.release();
        }
        super.onDestroy();
    }

    private void playAudio() {

        // prepare blocks until the file is ready, so the player is set up on a pool thread rather
        // than the UI thread.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Reset first, so the same player can take a new data source whatever state
                    // the previous item left it in.
                    myPlayer.reset();
                    myPlayer.setDataSource(saveFilePath.getPath());
                    if (!myPlayer.isPlaying()) {
                        myPlayer.prepare();
                        myPlayer.start();
                        // Rounds milliseconds to the nearest second; for example, 2600 ms gives
                        // (2600 + 500) / 1000 = 3. The value is only logged.
                        int duration = (myPlayer.getDuration() + 500) / 1000;
                        Log.i(TAG, "onCreate: myPlayer.getDuration():" + myPlayer.getDuration());
                        Log.i(TAG, "onCreate: myPlayer.getDuration():" + duration);
                        // The maximum is kept in milliseconds, so the progress loop can pass
                        // getCurrentPosition straight to the bar.
                        progressBar_AudioInflater.setMax(myPlayer.getDuration());
                        // Starts the 50 ms polling loop on the main looper.
                        mHandler.post(updateProgressRunnable);
                    } else {
                        myPlayer.pause();
                    }


                } catch (IOException e) {
                    // A failing setDataSource or prepare is only logged; no message reaches the
                    // user.
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Stops without resetting; the reset inside playAudio is what makes the player usable again.
     * The null check covers video mode, where no player exists.
     */
    private void stopAudio() {
        if (myPlayer != null) {
            if (myPlayer.isPlaying()) {
                myPlayer.stop();
            }
        }
    }

    /**
     * Posts uid, status, type and page as a signed form request and puts the returned records into
     * list. The api_secret field is the MD5 of the JSON text followed by Data.api_secret, so the
     * text that is signed matches the text sent as api_input.
     */
    private void getMediaList() {

        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {

                // A new client is made for each request; its connection manager is shut down in
                // finally.
                HttpClient httpClient = new DefaultHttpClient();
                final HttpPost httpPost = new HttpPost(Data.serverIP + "/wake/media/getMediaList");

                List<NameValuePair> nameValuePairs = new ArrayList<>();

                try {

                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    jsonObject_post.put("status", status);
                    jsonObject_post.put("type", type);
                    jsonObject_post.put("page", page);

                    Log.i(TAG, "run: page:" + page);

                    nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
                    nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
                    nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
                    nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));

                    // Form-encoded as UTF-8, so non-ASCII text inside the JSON reaches the server
                    // intact.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);
                    HttpResponse response = httpClient.execute(httpPost);
                    Log.i("getMediaList", response.getStatusLine().getStatusCode() + "");
                    // Any status other than 200 shows the network error.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonSrting = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        Log.i(TAG, "run: jsonObject_result:" + jsonObject_result.toString());
                        // getString throws when a key is missing; the exception lands in the outer
                        // catch and shows the network error.
                        final String code = jsonObject_result.getString("code");
                        final String errorMsg = jsonObject_result.getString("errorMsg");
                        // Only the code "1" counts as success; any other code shows errorMsg and
                        // ends the refresh indicators.
                        if (code.equals("1")) {

                            JSONArray jsonObject_resultArray = jsonObject_result.getJSONArray("resultData");

                            // Filled on this thread, then copied into list on the UI thread, so the
                            // adapter's list is never changed off the UI thread. Each request has its
                            // own cache, so overlapping requests cannot mix their records.
                            final List<Record> listCache = new ArrayList<>();//缓存数据集合

                            for (int i = 0; i < jsonObject_resultArray.length(); i++) {
                                JSONObject obj = jsonObject_resultArray.getJSONObject(i);
                                Record record = new Record();
                                // Every key read below must be present, or the whole batch fails
                                // into the catch; the server's scaledimage key fills scaleimage.
                                record.setId(obj.getInt("id"));
                                record.setUid(obj.getInt("uid"));
                                record.setRemark(obj.getString("remark"));
                                record.setDuration(obj.getInt("duration"));
                                record.setStatus(obj.getInt("status"));
                                record.setType(obj.getInt("type"));
                                record.setCreatedate(obj.getString("createdate"));
                                record.setUrl(obj.getString("url"));
                                record.setImage(obj.getString("image"));
                                record.setScaleimage(obj.getString("scaledimage"));
                                listCache.add(record);


                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Clear then addAll makes list hold exactly this batch.
                                    list.clear();
                                    list.addAll(listCache);
                                    myListViewAdapter_Record.notifyDataSetChanged();
                                    // Both indicators are ended, because the request may have come
                                    // from either pull or from onResume.
                                    listView.onPullupRefreshComplete();
                                    listView.onPulldownRefreshComplete();

                                }
                            });


                        } else {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    listView.onPullupRefreshComplete();
                                    listView.onPulldownRefreshComplete();

                                }
                            });

                        }

                    } else {
                        showNetworkError();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including parse errors and network exceptions, ends the same
                    // way as a bad HTTP status.
                    showNetworkError();
                } finally {
                    // Releases the client's connections whether the request succeeded or failed.
                    httpClient.getConnectionManager().shutdown();
                }

            }
        });

    }

    /**
     * Downloads the cover image and the media file of the record at position, then builds the
     * audio or video overlay on the UI thread. The dialog is shown before the worker starts and
     * dismissed in finally.
     */
    private void getMedia(final int position) {

        progressDialog.show();
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(Data.serverIP + "/wake/media/getMedia");
                MultipartEntity myEntity = new MultipartEntity();

                JSONObject json_post = new JSONObject();
                try {

                    // Read on the worker thread, so position must still be valid in list when this
                    // runs.
                    json_post.put("id", list.get(position).getId());

                    // This request is multipart, unlike the form-encoded list request; the JSON
                    // part is given UTF-8 explicitly.
                    myEntity.addPart("api_target", new StringBody(Data.api_target));
                    myEntity.addPart("api_input", new StringBody(json_post.toString(), Charset.forName("utf-8")));
                    myEntity.addPart("api_client", new StringBody(Data.api_client));
                    myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(json_post.toString() + Data.api_secret)));
                    post.setEntity(myEntity);
                    HttpResponse response = client.execute(post);
                    Log.i("getMedia", response.getStatusLine().getStatusCode() + "");
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        String result = EntityUtils.toString(response.getEntity(), "utf-8");
                        Log.i(TAG, "run: result:" + result);
                        JSONObject root = new JSONObject(result);
                        final String code = root.getString("code");
                        final String errorMsg = root.getString("errorMsg");
                        if ("1".equals(code)) {

                            try {
                                JSONObject jsonObject = root.getJSONObject("resultData");
                                String url = jsonObject.getString("url");
                                String imageUrl = jsonObject.getString("image");
                                Log.i(TAG, "run: imageUrl:" + imageUrl);

                                // The file name is the text after the last slash; for example,
                                // ".../abc.mp3" gives "abc.mp3". With no slash, lastIndexOf
                                // returns -1 and the whole url is used.
                                String mediaName = url.substring(url.lastIndexOf("/") + 1);
                                String imageName = null;
                                // An empty image url leaves imageName null.
                                if (imageUrl.length() != 0) {
                                    imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                                }

                                // Cover images go to the camera cache folder; media goes to the
                                // audio or video folder by type.
                                File imageFolder = CrashApplication.imageManager.getCacheFolder("camera");
                                File folder;
                                if (type == 1) {
                                    folder = CrashApplication.imageManager.getCacheFolder("audio");
                                } else {
                                    folder = CrashApplication.imageManager.getCacheFolder("video");
                                }

                                Log.i(TAG, "run: mediaName:" + mediaName);
                                Log.i(TAG, "run: imageName:" + imageName);

                                // Downloaded first and without the dialog; only the media download
                                // below reports progress through progressDialog.
                                getImagePath = CrashApplication.imageManager.downloadBigFileAndShowProgress(imageFolder, imageUrl, imageName, null, null);

                                // Both downloads run on this worker thread, so the overlay is
                                // built only after both have returned.
                                saveFilePath = CrashApplication.imageManager.downloadBigFileAndShowProgress(folder, url, mediaName, null, progressDialog);
                                Log.i(TAG, "run: saveFilePath:" + saveFilePath);
                                // A null result means no file came back, and then no overlay is
                                // opened and the network error is shown.
                                if (saveFilePath != null) {

                                    // mHandler is bound to the main looper, so the overlay is
                                    // built on the UI thread.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                                            // Disables the list so no other tap starts a second
                                            // download while the overlay is up; close and forward
                                            // enable it again.
                                            listView.setEnabled(false);

                                            if (type == 1) {
                                                play_audio_inflater = inflater.inflate(R.layout.play_audio_inflater, null);
                                                ImageView background_AudioInflater = (ImageView) play_audio_inflater.findViewById(R.id.background_AudioInflater);
                                                playAudioCenterImage_inflater = (ImageView) play_audio_inflater.findViewById(R.id.playAudio_inflater);
                                                progressBar_AudioInflater = (ProgressBar) play_audio_inflater.findViewById(R.id.progressBar_AudioInflater);

                                                // Scaled through imageManager.ratio with 300 and
                                                // 300; a missing cover leaves the layout's own
                                                // background in place.
                                                Bitmap bitmap = getImagePath == null ? null : CrashApplication.imageManager.ratio(getImagePath.getPath(), 300, 300);
                                                if (bitmap != null) {
                                                    background_AudioInflater.setImageBitmap(bitmap);
                                                }

                                                // The overlay is added over the list before playback
                                                // starts, so the progress loop finds its bar and
                                                // icon in place.
                                                relativeLayout_RecordListActivity.addView(play_audio_inflater, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                                playAudio();
                                            } else {
                                                play_audio_inflater = inflater.inflate(R.layout.play_video_inflater, null);
                                                playAudioCenterImage_inflater = (ImageView) play_audio_inflater.findViewById(R.id.playVideo_inflater);
                                                progressBar_AudioInflater = (ProgressBar) play_audio_inflater.findViewById(R.id.progressBar_AudioInflater);
                                                relativeLayout_RecordListActivity.addView(play_audio_inflater, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                                // Looked up after the overlay is added, so the
                                                // runnable posted to it runs once the view is
                                                // attached.
                                                videoView = (FixedTextureVideoView) play_audio_inflater.findViewById(R.id.videoView);

                                                // Size and source are set in a post, after
                                                // attachment. The size uses whole 160 dpi steps: on
                                                // a 480 dpi screen density is 480 / 160 = 3, so 280
                                                // dp becomes 840 by 840 pixels.
                                                videoView.post(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        int density = Resources.getSystem().getDisplayMetrics().densityDpi;
                                                        density = density / 160;

                                                        //将280dp换算为像素
                                                        videoView.setFixedSize(density * 280, density * 280);
                                                        Log.i(TAG, "run: videoView.getWidth() * videoView.getHeight():" + videoView.getWidth() + "*" + videoView.getHeight());
                                                        videoView.invalidate();
                                                        videoView.setVideoPath(saveFilePath.getPath());
                                                        videoView.start();
                                                    }
                                                });

                                                // A touch toggles pause and play and the center
                                                // icon; returning false lets the event go on to
                                                // other handlers.
                                                videoView.setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {

                                                        if (videoView.isPlaying() && videoView != null) {
                                                            playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                                                            videoView.pause();
                                                        } else {
                                                            playAudioCenterImage_inflater.setVisibility(View.GONE);
                                                            videoView.start();
                                                        }

                                                        return false;
                                                    }
                                                });

                                                // Once playback starts, the bar's maximum becomes
                                                // the video duration and the 50 ms video loop
                                                // begins.
                                                videoView.setOnPlayPauseListener(new FixedTextureVideoView.OnPlayListener() {
                                                    @Override
                                                    public void onPlay() {

                                                        progressBar_AudioInflater.setMax(videoView.getDuration());
                                                        Log.i(TAG, "run: videoView.getDuration():" + videoView.getDuration());
                                                        mHandler.post(updateVideoProgressRunnable);


                                                    }
                                                });

                                                // The video loop stops quietly when playback ends,
                                                // so this fills the bar and shows the play icon
                                                // instead.
                                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {
                                                        playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                                                        progressBar_AudioInflater.setProgress(videoView.getDuration());
                                                    }
                                                });

                                            }
                                            // Routes the overlay root through onClick, which acts
                                            // only if the root's id matches one of its cases.
                                            onClick(play_audio_inflater);

                                        }
                                    });

                                } else {
                                    // With no media file there is nothing to play, so the user
                                    // sees the network error instead.
                                    showNetworkError();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showNetworkError();
                            }

                        } else {


                            // The server answered with a code other than "1", and its errorMsg is
                            // shown as a toast.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();

                                }
                            });
                        }

                    } else {
                        showNetworkError();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showNetworkError();
                } finally {
                    // Dismissed after the overlay has been queued or the error toast shown, and
                    // also after a failed request. dismiss may be called from any thread.
                    progressDialog.dismiss();
                }

            }
        });

    }

    /**
     * Asks the server to delete the record at position; on code "1" it removes that index from
     * list on the UI thread, otherwise it shows errorMsg.
     */
    private void deleteMedia(final int position) {

        progressDialog.show();
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(Data.serverIP + "/wake/media/deleteMedia");
                MultipartEntity myEntity = new MultipartEntity();

                JSONObject json_post = new JSONObject();
                try {

                    // The id is read on the worker thread from the index passed in by the long
                    // press.
                    json_post.put("id", list.get(position).getId());

                    myEntity.addPart("api_target", new StringBody(Data.api_target));
                    myEntity.addPart("api_input", new StringBody(json_post.toString(), Charset.forName("utf-8")));
                    myEntity.addPart("api_client", new StringBody(Data.api_client));
                    myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(json_post.toString() + Data.api_secret)));
                    post.setEntity(myEntity);
                    HttpResponse response = client.execute(post);
                    Log.i("deleteMedia", response.getStatusLine().getStatusCode() + "");
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        String result = EntityUtils.toString(response.getEntity(), "utf-8");
                        Log.i(TAG, "run: result:" + result);
                        JSONObject root = new JSONObject(result);
                        final String code = root.getString("code");
                        final String errorMsg = root.getString("errorMsg");

                        // The code is checked on the UI thread, so the removal and the notify
                        // happen together there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if ("1".equals(code)) {
                                    // Removes by index; for example, a long press on list row 3
                                    // removes index 2.
                                    RecordListActivity.this.list.remove(position);
                                    myListViewAdapter_Record.notifyDataSetChanged();

                                    Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

                    } else {
                        showNetworkError();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showNetworkError();
                } finally {
                    // Dismissed in finally, so the dialog closes after a success, a server error
                    // or an exception.
                    progressDialog.dismiss();
                }

            }
        });

    }

    /**
     * Shows the network error and ends both refresh indicators on the UI thread, so a failed
     * request leaves no indicator running and the list can be pulled again. Ending an indicator
     * that is not shown changes nothing.
     */
    private void showNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
                listView.onPullupRefreshComplete();
                listView.onPulldownRefreshComplete();
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Polls the audio player every 50 ms while it plays. The first pass that finds it stopped
     * fills the bar, shows the play icon, and ends the loop by not posting again.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {

            if (myPlayer != null) {
                if (myPlayer.isPlaying()) {

                    playAudioCenterImage_inflater.setVisibility(View.GONE);
                    progressBar_AudioInflater.setProgress(myPlayer.getCurrentPosition());

                    //延时50ms再次更新音频进度
                    mHandler.postDelayed(this, 50);
                } else {
                    progressBar_AudioInflater.setProgress(myPlayer.getDuration());
                    playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * Unlike the audio loop, it does nothing once playback stops; the completion listener fills
     * the bar instead.
     */
    private Runnable updateVideoProgressRunnable = new Runnable() {
        @Override
        public void run() {

            if (videoView != null) {
                if (videoView.isPlaying()) {

                    playAudioCenterImage_inflater.setVisibility(View.GONE);
                    progressBar_AudioInflater.setProgress(videoView.getCurrentPosition());

                    //延时50ms调用视频进度指针线程
                    mHandler.postDelayed(this, 50);
                }
            }

        }
    };

    /**
     * Dispatches by view id for the activity's buttons and the overlay's controls; an id that
     * matches no case does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_RecordListActivity:
                finish();
                break;
            // Stops audio, takes the overlay down and enables the list again, so another item can
            // be tapped.
            case R.id.close:
                stopAudio();
                relativeLayout_RecordListActivity.removeView(play_audio_inflater);
                listView.setEnabled(true);
                break;
            // Stop rather than pause, so the next tap runs playAudio, which resets, reloads the
            // file and starts from the beginning.
            case R.id.playAudio_inflater:

                if (myPlayer != null && myPlayer.isPlaying()) {
                    stopAudio();
                } else {
                    playAudio();
                }
                break;
            // Opens MatchingActivity with the id and remark of the last tapped record, then closes
            // the overlay the way the close button does.
            case R.id.transmitFile:
                Intent intent = new Intent(RecordListActivity.this, MatchingActivity.class);
                intent.putExtra("mid", list.get(position).getId());
                intent.putExtra("remark", list.get(position).getRemark());
                startActivity(intent);
                stopAudio();
                relativeLayout_RecordListActivity.removeView(play_audio_inflater);
                listView.setEnabled(true);
                break;
            // Toggles the video and the center icon in the same way as touching the video view.
            case R.id.playVideo_inflater:
                if (videoView != null && videoView.isPlaying()) {
                    playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                    videoView.pause();
                } else {
                    playAudioCenterImage_inflater.setVisibility(View.GONE);
                    videoView.start();
                }
                break;
            // Opens the local audio or local video screen, chosen by type.
            case R.id.local_media:

                if (type == 1) {

                    Intent mIntent = new Intent(this, LocalAudioActivity.class);
                    startActivity(mIntent);

                } else {

                    Intent mIntent = new Intent(this, LocalVideoActivity.class);
                    startActivity(mIntent);

                }
                break;
            default:
                break;
        }
    }


    /**
     * Log tag, an instance field read by the methods and runnables above.
     */
    private final String TAG = "RecordListActivity";
}
