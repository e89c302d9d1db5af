package com.galvevia.alarmclock.activity.community;


import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** A phone with a mounted SD card whose media player plays every clip for 3 s; a logged-in start. */
abstract class CommunityTestBase extends AppTestBase {
    protected int me;
    protected ActivityController<Menu_Activity> menuCtl;

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Registers the account, logs in from the launcher and brings up the menu. */
    protected Menu_Activity start(String account, String nickname, String sex) throws Exception {
        me = register(account, "123456", nickname, sex);
        return login(account);
    }

    protected Menu_Activity login(String account) {
        menuCtl = start(loginScreen(account, "123456"), Menu_Activity.class);
        return menuCtl.get();
    }

    /** Another user with a switched-on alarm anyone may answer; returns the user id. */
    protected static int sleeper(String account, String nickname) throws Exception {
        int uid = register(account, "123456", nickname, "0");
        post("/wake/alarm/saveAlarm", new JSONObject().put("uid", uid).put("repeats", "1,2,3")
                .put("waketime", "07:30").put("status", 1).put("callsex", 2).put("remark", ""));
        return uid;
    }

    /** My latest call as the server's call record has it: the other user and the seconds. */
    protected void reported(String nickname, int seconds) {
        waitFor("call reported", () -> {
            JSONObject out = post("/wake/user/callRecord", new JSONObject().put("id", me))
                    .getJSONObject("resultData").getJSONArray("callout").getJSONObject(0);
            return out.getString("nickname").equals(nickname) && out.getInt("duration") == seconds;
        });
    }

    /** A clip of this user's, uploaded as the app's record screens send it; returns the record id. */
    protected static int clip(int uid, int type, String remark) throws Exception {
        File file = File.createTempFile("clip", type == 1 ? ".m4a" : ".mp4");
        Files.write(file.toPath(), "clip".getBytes());
        JSONObject input = new JSONObject().put("uid", uid).put("type", type).put("duration", 3).put("remark", remark);
        Charset utf8 = Charset.forName("utf-8");
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);
        entity.addPart("api_target", new StringBody(Data.api_target));
        entity.addPart("api_input", new StringBody(input.toString(), utf8));
        entity.addPart("api_client", new StringBody(Data.api_client));
        entity.addPart("api_secret", new StringBody(MD5Util.MD5(input.toString() + Data.api_secret)));
        entity.addPart("api_files", new FileBody(file, "audio"));
        HttpPost request = new HttpPost(Data.serverIP + "/wake/media/uploadMedia");
        request.setEntity(entity);
        String reply = EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity(), "utf-8");
        return new JSONObject(reply).getJSONObject("resultData").getInt("id");
    }

    /** This user's clips of one type as the server lists them, newest first. */
    protected static JSONArray clips(int uid, int type) throws Exception {
        return post("/wake/media/getMediaList", new JSONObject().put("uid", uid).put("status", 1)
                .put("type", type).put("page", 0)).getJSONArray("resultData");
    }

    /** With no network, a preview's upload says so and the preview stays open. */
    protected static void uploadFailsOffline(Activity preview, int submit) {
        Data.serverIP = "http://127.0.0.1:1";
        click(preview, submit);
        waitToast("文件过大或者网络异常");
        assertFalse(preview.isFinishing());
    }

    /** The phone's MediaStore: rows per content URI, oldest first; a scanned file keeps its file URI. */
    public static class FakeMediaStore extends ContentProvider {
        static final Map<String, MatrixCursor> TABLES = new HashMap<String, MatrixCursor>();

        public static void add(Uri uri, String[] columns, Object... values) {
            if (!TABLES.containsKey(uri.toString())) {
                TABLES.put(uri.toString(), new MatrixCursor(columns));
            }
            TABLES.get(uri.toString()).addRow(values);
        }

        public static void install() {
            TABLES.clear();
            Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor table = TABLES.get(uri.toString());
            MatrixCursor copy = new MatrixCursor(table.getColumnNames());
            for (table.moveToFirst(); !table.isAfterLast(); table.moveToNext()) {
                Object[] row = new Object[table.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = table.getType(i) == Cursor.FIELD_TYPE_INTEGER ? table.getLong(i) : table.getString(i);
                }
                copy.addRow(row);
            }
            return copy;
        }

        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Keeps the app's three worker threads busy for a while, as slow downloads would. */
    protected static void busyPool(long millis) {
        for (int i = 0; i < 3; i++) {
            CrashApplication.imageManager.threadPool.execute(() -> {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
    }

    /** Presses the dialog's positive button; its handler runs a moment later. */
    protected static void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

}
