/*
 * Shows and edits the signed-in user's profile: head image, nickname, sex and region. onCreate
 * first fills the views from the "userinfo" preferences, then a background thread fetches the
 * server copy, writes it back to preferences and refreshes the views on the UI thread. Edits stay
 * local until submit: sex comes from a dialog, region from a city picker popup, the head image
 * from the album or camera results that set the file field, and onResume copies the public static
 * nickname into its view. Submitting runs alterMessage on a worker thread, which posts a multipart
 * form and reports through the handler, which closes the screen on success.
 */
package com.galvevia.alarmclock.activity.mine.person_information;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.mine.Mine;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.city.CityPicker;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PersonInformation_Activity extends BaseActivity {

    private ImageView headPortrait_PersonInformation;
    private TextView nickname_PersonInformation;
    private TextView sex_PersonInformation;
    private TextView region_PersonInformation;

    private ProgressDialog progressDialog;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    private PopupWindow window;
    private CityPicker cityPicker;

    /**
     * Shared nickname: initialize loads it from preferences, the fetch overwrites it, onResume
     * displays it and alterMessage sends it, so any screen that assigns it before this one resumes
     * changes what gets submitted.
     */
    public static String nickname = null;

    // 上传个人信息
    private String PATH = Data.serverIP + "/wake/user/updateUser";
    /**
     * Image picked for upload; while it stays null, alterMessage sends only the text fields and no
     * api_files part.
     */
    private File file;

    /**
     * Read from preferences with 0 as the default; sent as "id" in both requests and also used in
     * the cache key for the head image.
     */
    int userId;
    /**
     * 1 means "男", anything else is shown as "女"; set from preferences, the server reply or the
     * sex dialog, and sent as-is on submit.
     */
    private int userSex;

    // 获取个人信息
    private String serverPath = Data.serverIP + "/wake/user/getSelfInfo";
    /**
     * Label computed on the fetch thread and only applied to the view inside runOnUiThread.
     */
    private String sex = "";
    /**
     * Full-size camera output that onActivityResult reads back for any request code other than 0.
     */
    private File originalFile;

    @Override
    protected int getContentView() {
        return R.layout.person_information;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initialize and httpPost, since both read userId and cached fields from
        // these preferences.
        sharedPreferences = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        userId = sharedPreferences.getInt("user_id", 0);
        if (savedInstanceState != null) {// 相机运行期间界面被重建时，找回拍照输出文件
            originalFile = (File) savedInstanceState.getSerializable("originalFile");
        }

        // Binds the views before httpPost starts, because the fetch thread later writes into them.
        initialize();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在提交。。。");

        // Runs after the cached values are shown, so the server reply replaces them when it
        // arrives.
        httpPost();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, and again when returning from another screen, so a
        // changed static nickname shows up here.
        nickname_PersonInformation.setText(nickname);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("originalFile", originalFile);
    }

    /**
     * 调用相机拍照。并将图片存入指定文件夹
     */
    private void cameraPhoto() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "SD卡不可用！", Toast.LENGTH_SHORT).show();
            return;

        } else {
            // The camera app writes its picture to this file, and the path is kept in originalFile
            // so onSaveInstanceState can preserve it.
            originalFile = CrashApplication.imageManager.getCameraFolder();

            Uri uri = Uri.fromFile(originalFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("orientation", 0);
            // Request code 1; onActivityResult treats every code except 0 as a camera result.
            startActivityForResult(intent, 1);

        }
    }

	/*
     * 向服务器上传更改后的个人信息
	 */

    private void alterMessage() {
        // Blocking network call; onClick runs it on a separate thread, and all UI feedback goes
        // through the handler.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(PATH);
        MultipartEntity myEntity = new MultipartEntity();
        JSONObject json_post = new JSONObject();
        Message msg = new Message();
        try {
            // The same JSON text is sent as api_input and hashed for api_secret, so both must be
            // built from a single toString result.
            json_post.put("id", userId);
            json_post.put("nickname", nickname);
            json_post.put("sex", userSex);
            json_post.put("region", region_PersonInformation.getText());

            myEntity.addPart("api_target", new StringBody(Data.api_target));
            myEntity.addPart("api_input", new StringBody(json_post.toString(), Charset.forName("utf-8")));
            myEntity.addPart("api_client", new StringBody(Data.api_client));
            // The signature is the MD5 of the exact JSON string followed by the shared secret;
            // changing the JSON without re-signing it would make the two parts disagree.
            myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(json_post.toString() + Data.api_secret)));

            if (file != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Scales the chosen image to about 100 by 100 before PNG encoding at full quality,
                // which keeps the upload small.
                Bitmap bitmap = CrashApplication.imageManager.ratio(file.getPath(), 100, 100);

                Log.i("file.getPath()", file.getPath());
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] data = bos.toByteArray();
                Log.i("data", data.length + "");
                long currentTime = System.currentTimeMillis();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                Date date = new Date(currentTime);

                // The upload name is the MD5 of the current time to the second plus ".png", so two
                // uploads within the same second get the same name.
                myEntity.addPart("api_files", new ByteArrayBody(data, MD5Util.MD5(formatter.format(date)) + ".png"));
            }

            post.setEntity(myEntity);
            HttpResponse response = client.execute(post);

            // On any other status, msg keeps what 0 and a null obj, so the handler still takes its
            // error branch.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), "utf-8");
                JSONObject root = new JSONObject(result);
                String code = root.getString("code");
                String errorMsg = root.getString("errorMsg");
                if ("1".equals(code)) {
                    msg.what = 1;
                } else {
                    msg.obj = errorMsg;
                    msg.what = 0;
                }
            }
            // The handler was created on the main thread as a field, so the toast and finish run
            // there even though this method does not.
            handler.sendMessage(msg);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including JSON parse errors or missing keys, is reported with a fixed
            // network-error text.
            handler.sendMessage(handler.obtainMessage(0, "网络异常，请重试"));
        } finally {
            // Runs on every path, so the dialog shown in onClick is closed whether the submit
            // succeeded or not.
            progressDialog.dismiss();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String error = (String) msg.obj;
                    Toast.makeText(PersonInformation_Activity.this, error, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 1:
                    Toast.makeText(PersonInformation_Activity.this, "提交成功！", Toast.LENGTH_SHORT)
                            .show();
                    // Leaves the screen only after the server returned code "1".
                    finish();
                    break;
            }
        }

    };

    /***
     * 从服务器获得用户信息
     */

    private void httpPost() {
        // Fetches the server profile off the main thread; failures are only logged, so the cached
        // values from initialize stay on screen.
        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverPath);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("id", userId);

                    nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
                    nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
                    nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
                    // Signed the same way as the update request: MD5 of the JSON text plus the
                    // secret.
                    nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));

                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);
                    HttpResponse response = httpClient.execute(httpPost);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        String jsonSrting = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        String code = jsonObject_result.getString("code");
                        jsonObject_result.getString("errorMsg");
                        // Read before the code check, so a reply without resultData throws into
                        // the catch and nothing is updated.
                        JSONObject resultData = jsonObject_result.getJSONObject("resultData");
                        if (code.equals("1")) {//请求成功
                            String headimageUrl = resultData.getString("headimage");
                            // Built with the same formula as in initialize, so an unchanged URL
                            // maps to the same cache name.
                            String imageName = "friend" + userId + "--" + MD5Util.MD5(headimageUrl);

                            final String region = resultData.getString("region");
                            // Any sex value other than 1, including 0 or unexpected numbers, is
                            // mapped to "女" and userSex 0.
                            if (resultData.getInt("sex") == 1) {
                                sex = "男";
                                userSex = 1;
                            } else {
                                sex = "女";
                                userSex = 0;
                            }

                            CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_PersonInformation, headimageUrl, 60, 60);
                            nickname = resultData.getString("nickname");

                            editor.putString("user_headimage", headimageUrl);
                            editor.putString("user_nickname", nickname);
                            editor.putInt("user_sex", userSex);
                            editor.putString("user_region", region);
                            // Caches the server values so the next visit's initialize shows them
                            // before the fetch completes.
                            editor.commit();

                            // View updates are posted to the UI thread because this code runs on
                            // the fetch thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nickname_PersonInformation.setText(nickname);
                                    sex_PersonInformation.setText(sex);
                                    region_PersonInformation.setText(region);
                                }
                            });

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Releases the client's connections on success and failure alike.
                    httpClient.getConnectionManager().shutdown();
                }

            }

        }).start();
    }


    /**
     * 1、在相册上选择的头像2、拍照得到的头像。都存在
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Cancelled picks and cancelled photos leave file and the preview unchanged.
        if (resultCode == Activity.RESULT_OK) {

            Bitmap bm = null;

            // Request code 0 is set by the album button in the popup listener.
            if (requestCode == 0) {// 相册
                Uri uri = data.getData();
                try {
                    bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String[] projection = {MediaStore.Images.Media.DATA};
                // Looks up the file path of the picked image through the DATA column; the first
                // row holds it.
                Cursor cursor = managedQuery(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                // A real path is uploaded directly; without one, the decoded bitmap is saved as a
                // full-quality JPEG in the camera cache folder and that copy is uploaded.
                if (path != null) {
                    file = new File(path);
                } else if (bm != null) {// 文档或云端图片没有文件路径：把图片存一份到相机缓存再上传
                    file = new File(CrashApplication.imageManager.getCacheFolder("camera"), System.currentTimeMillis() + ".jpg");
                    try {
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            } else {// 相机
                // Camera shots are re-encoded into a new timestamp-named JPEG, leaving
                // originalFile as the untouched full-size capture.
                File folder = CrashApplication.imageManager.getCacheFolder("camera");
                String filePaths = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+ ".jpg";

                file = new File(folder, filePaths);

                // Downsamples to about 100 by 100, then rotates by the angle read from the photo's
                // orientation data so the preview and upload appear upright.
                bm = getSmallBitmap(originalFile.getPath());
                bm = CrashApplication.imageManager.rotate(bm, CrashApplication.imageManager.readPictureDegree(originalFile.getPath()));

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The preview shows the same bitmap that was written or picked, before anything is
            // submitted.
            headPortrait_PersonInformation.setImageBitmap(bm);
        }

    }


    /**
     * Two-pass decode: the first pass reads only the dimensions, then the sample size from
     * calculateInSampleSize is applied to decode a reduced bitmap.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, 100, 100);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);

    }

    /**
     * Returns the smaller of the rounded height and width ratios, or 1 if the image already fits;
     * for example, 3000 high by 4000 wide against 100 by 100 gives ratios of 30 and 40, so the
     * result is 30, and an 80 by 60 image gives 1. The decoder rounds this value down to a power
     * of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            if (heightRatio < widthRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }
        }

        return inSampleSize;
    }

    /**
     * Handles the head-image popup; each button dismisses the current window after starting its
     * action.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.album:
                    Intent pickIntent = new Intent(Intent.ACTION_PICK,null);
                    pickIntent.setType("image/*");
                    // Request code 0 sends the result to the album branch of onActivityResult.
                    startActivityForResult(pickIntent, 0);
                    window.dismiss();
                    break;
                case R.id.camera:
                    cameraPhoto();
                    window.dismiss();
                    break;
                case R.id.cancel:
                    window.dismiss();
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * 编辑头像时弹出pop_window
     */
    private void showPopwindow() {
        // Creates a new popup on every call and stores it in window, which the listener dismisses.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.photograph, null);

        // Full width and content height; the true flag makes it focusable so taps go to the popup.
        window = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Anchored to the bottom of the root homepage view.
        window.showAtLocation((View) findViewById(R.id.homepage), Gravity.BOTTOM, 0, 0);

        TextView album = (TextView) view.findViewById(R.id.album);
        TextView camera = (TextView) view.findViewById(R.id.camera);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);

        album.setOnClickListener(listener);
        camera.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
    }

    /**
     * Shares the window field with showPopwindow, so whichever popup was opened last is the one
     * referenced afterwards.
     */
    private void showRegionWindow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.region, null);

        cityPicker = (CityPicker) view.findViewById(R.id.citypicker);

        window = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.mypopwindow_anim_style);
        window.showAtLocation((View) findViewById(R.id.homepage), Gravity.BOTTOM, 0, 0);

        // Every selection immediately overwrites the region label, and that label text is what
        // alterMessage sends.
        cityPicker.setOnSelectingListener(new CityPicker.OnSelectingListener() {

            @Override
            public void selected(boolean selected, String regionString) {
                region_PersonInformation.setText(regionString);
            }
        });
    }

    /**
     * Fills the views from cached preferences; missing keys give an empty nickname and region, and
     * a sex of 0 is shown as "女".
     */
    private void initialize() {

        headPortrait_PersonInformation = (ImageView) findViewById(R.id.headPortrait_PersonInformation);
        nickname_PersonInformation = (TextView) findViewById(R.id.nickname_PersonInformation);
        sex_PersonInformation = (TextView) findViewById(R.id.sex_PersonInformation);
        region_PersonInformation = (TextView) findViewById(R.id.region_PersonInformation);

        String path = sharedPreferences.getString("user_headimage", "");
        // The cache key combines the user id with the MD5 of the stored URL, even when that URL is
        // empty.
        String imageName = "friend" + userId + "--" + MD5Util.MD5(path);
        CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_PersonInformation, path, 60, 60);
        nickname = sharedPreferences.getString("user_nickname", "");
        nickname_PersonInformation.setText(nickname);

        userSex = sharedPreferences.getInt("user_sex", 0);
        if (userSex == 1) {
            sex_PersonInformation.setText("男");
        } else {
            sex_PersonInformation.setText("女");
        }

        region_PersonInformation.setText(sharedPreferences.getString("user_region", ""));

    }

    /**
     * Dispatches clicks on the screen's rows and buttons by view id.
     */
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.return_PersonInformation:
                finish();
                break;
            case R.id.alterMessage:
                // Shown here on the main thread and dismissed in alterMessage's finally block.
                progressDialog.show();
                // The flag is raised before the request runs, whatever its outcome.
                Mine.isRefresh = true;
                new Thread() {

                    @Override
                    public void run() {
                        alterMessage();
                    }
                }.start();
                break;
            case R.id.headPortrait_RelativeLayout_PersonInformation:
                showPopwindow();
                break;
            case R.id.nickname_RelativeLayout_PersonInformation:
                intent = new Intent(this, ModifyNickname_Activity.class);
                // Passes the currently displayed nickname to the editing screen as its starting
                // text.
                intent.putExtra("nickname", nickname_PersonInformation.getText());
                startActivity(intent);
                break;
            case R.id.sex_RelativeLayout_PersonInformation:
                new AlertDialog.Builder(this).setTitle("请选择性别！")
                        .setPositiveButton("男", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sex_PersonInformation.setText("男");
                                // Changes only the label and local state; the server sees it only
                                // when the form is submitted.
                                userSex = 1;
                            }
                        }).setNegativeButton("女", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sex_PersonInformation.setText("女");
                        userSex = 0;
                    }
                }).show();
                break;
            case R.id.region_RelativeLayout_PersonInformation:
                showRegionWindow();
                break;
            default:
                break;
        }
    }
}
