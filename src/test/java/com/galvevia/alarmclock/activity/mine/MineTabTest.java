/*
 * Checks the logged-in Mine tab and the profile screen it opens, with real requests to the test
 * server and getSelfInfo as the reference. Picture sources are faked by two content providers
 * registered per test. Both serve the static photo file, whose colour each test sets with
 * writePhoto. avatarColor reads back one pixel to tell which picture an ImageView holds. Tests
 * follow a profile edit from header through nickname, sex, region and photo to submit, then cover
 * camera capture with and without mounted storage, recreation during capture, pictures without a
 * file path, network failure, a two-digit badge and sharing.
 */
package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.mine.person_information.ModifyNickname_Activity;
import com.galvevia.alarmclock.activity.mine.person_information.PersonInformation_Activity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.city.CityPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The tab's header and badge, editing the profile from it, and sharing the app. */
public class MineTabTest extends MineTestBase {
    /**
     * The picture both providers serve. A test sets it before an album pick, or call sets it when
     * the camera path is scanned in. Being static, it outlives each test, so tests set or clear it
     * first.
     */
    static File photo;

    /**
     * The device's media store: the album holds one picture (with the file path it keeps for it),
     * and a file handed to the camera is scanned in under a content address.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers every query, whatever uri or projection, with one row whose DATA column is
         * photo's path.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{photo.getPath()});
            return cursor;
        }

        /**
         * Opens photo read-only for any uri, so a reader that streams the picture gets the same
         * file.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Records the given path as photo and returns a fixed content uri under EXTRA_STREAM. The
         * camera test later expects that uri as EXTRA_OUTPUT and draws into the recorded file.
         */
        public Bundle call(String method, String path, Bundle extras) {
            photo = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
            return out;
        }

        /**
         * Must return true for the provider to be usable. getType reports every uri as PNG, and
         * the write methods change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A document provider: it keeps no file path for its pictures. */
    public static class DocumentProvider extends MediaStoreProvider {
        /**
         * A null DATA value leaves the screen with no path, so only the inherited openFile can
         * supply the picture.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{null});
            return cursor;
        }
    }

    /**
     * Fills a 30 by 30 PNG with one colour, creating parent folders, so pixel (1,1) later reads
     * back that colour's RGB.
     */
    static void writePhoto(File file, Color color) throws Exception {
        BufferedImage image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 30, 30);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * RGB of pixel (1,1) with alpha masked off: an opaque red 0xFFFF0000 gives 0xFF0000. A view
     * with no BitmapDrawable gives -1, which no colour check matches.
     */
    static int avatarColor(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) & 0xFFFFFF : -1;
    }

    @Test
    public void headerShowsTheLoginAndFollowsAProfileEditedFromIt() throws Exception {
        // The fake media store takes MediaStore's authority, so media content uris resolve to
        // photo.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        int me = user("小明", "1");
        // Kept to prove that submitting stores a different headimage.
        String oldHead = self(me).getString("headimage");
        ActivityController<Menu_Activity> menu = mineTab("小明");
        Menu_Activity m = menu.get();
        assertEquals("小明", text(m, R.id.name_Mine));
        assertEquals("0", text(m, R.id.goldNum));
        // The welcome system message is unread.
        assertEquals(View.VISIBLE, m.findViewById(R.id.balloonToolTips_Mine).getVisibility());
        assertEquals("1", text(m, R.id.balloonToolTips_Mine));
        final ImageView head = (ImageView) m.findViewById(R.id.headPortrait_Mine);
        // The header avatar loads asynchronously, so this polls instead of asserting once.
        waitFor("avatar", () -> avatarColor(head) == 0x9E9E9E);

        // The region then shows once the screen's own fetch of the profile is in, not from the login's copy.
        m.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().remove("user_region").commit();
        ActivityController<PersonInformation_Activity> infoScreen = open(m, R.id.data_Mine, PersonInformation_Activity.class);
        PersonInformation_Activity info = infoScreen.get();
        waitText(info, R.id.region_PersonInformation, "北京 北京");
        assertEquals("小明", text(info, R.id.nickname_PersonInformation));
        assertEquals("男", text(info, R.id.sex_PersonInformation));

        ModifyNickname_Activity nick = open(info, R.id.nickname_RelativeLayout_PersonInformation, ModifyNickname_Activity.class).get();
        assertEquals("小明", text(nick, R.id.editText_ModifyNickname));
        // An empty nickname is refused with a toast and the screen stays open.
        type(nick, R.id.editText_ModifyNickname, "");
        click(nick, R.id.save_ModifyNickname);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        // A non-empty nickname saves and finishes the screen, and the profile shows it after
        // resuming.
        type(nick, R.id.editText_ModifyNickname, "大明");
        click(nick, R.id.save_ModifyNickname);
        assertTrue(nick.isFinishing());
        back(infoScreen);
        assertEquals("大明", text(info, R.id.nickname_PersonInformation));

        click(info, R.id.sex_RelativeLayout_PersonInformation);
        // The dialog's negative button picks the second sex, stored on submit as sex 0.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("女", text(info, R.id.sex_PersonInformation));

        click(info, R.id.region_RelativeLayout_PersonInformation);
        CityPicker cities = (CityPicker) popup().getContentView().findViewById(R.id.citypicker);
        // The province wheel turned one step, as a finger does.
        ReflectionHelpers.callInstanceMethod(cities.getChildAt(0), "setValueInternal",
                ClassParameter.from(int.class, 1), ClassParameter.from(boolean.class, true));
        // The region text follows the wheel change at once, with no confirm press.
        assertEquals("天津市和平区", text(info, R.id.region_PersonInformation));

        // Red is the colour the header must show at the end, proving this album pick was uploaded.
        photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "red.png");
        writePhoto(photo, Color.RED);
        click(info, R.id.headPortrait_RelativeLayout_PersonInformation);
        PopupWindow choice = popup();
        tap(choice.getContentView().findViewById(R.id.album));
        // Choosing an option closes the popup before the pick intent goes out.
        assertFalse(choice.isShowing());
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result's media uri is answered by the fake store with photo's path.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertNotNull(((ImageView) info.findViewById(R.id.headPortrait_PersonInformation)).getDrawable());

        click(info, R.id.alterMessage);
        waitToast("提交成功！");
        assertTrue(info.isFinishing());
        // Every field is read back from the server to prove the one submit sent them all.
        assertEquals("大明", self(me).getString("nickname"));
        assertEquals(0, self(me).getInt("sex"));
        assertEquals("天津市和平区", self(me).getString("region"));
        assertNotEquals(oldHead, self(me).getString("headimage"));

        back(menu);
        waitText(m, R.id.name_Mine, "大明");
        // 0xFF0000 is the red written above, so the header shows the uploaded picture, not a
        // cached one.
        waitFor("new avatar", () -> avatarColor(head) == 0xFF0000);
    }

    /** The profile screen, once its own fetch is in, with the choice of a new photo open. */
    static PersonInformation_Activity photoChoice(String nickname) {
        PersonInformation_Activity info = open(mineTab(nickname).get(), R.id.data_Mine, PersonInformation_Activity.class).get();
        // Waiting for the fetched region first keeps its arrival from landing after the photo
        // choice.
        waitText(info, R.id.region_PersonInformation, "北京 北京");
        click(info, R.id.headPortrait_RelativeLayout_PersonInformation);
        return info;
    }

    @Test
    public void aCameraPhotoBecomesTheAvatarOnceStorageIsThere() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Cleared so the camera path can only come from the provider's call, not from an earlier
        // test.
        photo = null;
        int me = user("拍照", "0");
        String oldHead = self(me).getString("headimage");
        PersonInformation_Activity info = photoChoice("拍照");
        tap(popup().getContentView().findViewById(R.id.camera));
        // Before storage is set mounted, the camera option is refused with a toast.
        assertEquals("SD卡不可用！", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(info, R.id.headPortrait_RelativeLayout_PersonInformation);
        PopupWindow choice = popup();
        tap(choice.getContentView().findViewById(R.id.camera));
        assertFalse(choice.isShowing());
        Intent capture = shadowOf(info).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The capture's output uri is the one the provider's call returned.
        assertEquals("content://media/external/images/media/2", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // Stands in for the camera by drawing blue into the file call recorded.
        writePhoto(photo, Color.BLUE);
        // The data is null because a capture with EXTRA_OUTPUT writes to that uri, not into the
        // result.
        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(0x0000FF, avatarColor((ImageView) info.findViewById(R.id.headPortrait_PersonInformation)));

        click(info, R.id.alterMessage);
        waitToast("提交成功！");
        assertNotEquals(oldHead, self(me).getString("headimage"));
        // Sex stays 0 as registered, so a photo-only submit keeps the other fields.
        assertEquals(0, self(me).getInt("sex"));
    }

    @Test
    public void theBadgeCountsTenUnreadMessages() throws Exception {
        int me = user("十条", "1"), friend = user("小红", "0");
        // Nine friend messages, so with the welcome message the badge must show the two-digit text
        // 10.
        for (int i = 0; i < 9; i++) {
            post("/wake/user/sendFriendMsg", new JSONObject().put("sid", friend).put("rid", me).put("content", "早" + i).put("type", 1));
        }
        // Nine friend messages and the welcome system message.
        assertEquals("10", text(mineTab("十条").get(), R.id.balloonToolTips_Mine));
    }

    @Test
    public void withoutTheNetworkASubmitSaysSoAndTheSexShownIsKept() throws Exception {
        int me = user("断网", "1");
        Menu_Activity m = mineTab("断网").get();
        // Pointing serverIP at port 1 of loopback before the screen opens makes its requests fail.
        Data.serverIP = "http://127.0.0.1:1";
        PersonInformation_Activity info = open(m, R.id.data_Mine, PersonInformation_Activity.class).get();
        // The sex still shows the logged-in value although the screen's own fetch failed.
        assertEquals("男", text(info, R.id.sex_PersonInformation));
        click(info, R.id.alterMessage);
        waitToast("网络异常，请重试");
        assertFalse(info.isFinishing());
        // The network is back for the next submit.
        Data.serverIP = server.url();
        // The screen copied its URL from serverIP when built, so restoring serverIP alone is not
        // enough; PATH is reset by reflection for the retry.
        ReflectionHelpers.setField(info, "PATH", Data.serverIP + "/wake/user/updateUser");
        click(info, R.id.alterMessage);
        waitToast("提交成功！");
        assertEquals(1, self(me).getInt("sex"));
    }

    @Test
    public void aCameraPhotoReachesTheScreenRebuiltMeanwhile() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user("重建", "0");
        ActivityController<PersonInformation_Activity> infoScreen = open(mineTab("重建").get(), R.id.data_Mine, PersonInformation_Activity.class);
        click(infoScreen.get(), R.id.headPortrait_RelativeLayout_PersonInformation);
        tap(popup().getContentView().findViewById(R.id.camera));
        // photo was set by the provider's call when the camera option was tapped.
        writePhoto(photo, Color.BLUE);
        // Short of memory, Android makes the screen anew while the camera runs.
        Bundle state = new Bundle();
        // Saving state and then destroying mimics the system killing the screen during capture.
        infoScreen.pause().stop().saveInstanceState(state).destroy();
        // A new instance is built from that saved state, so the camera's file must be recovered
        // from it.
        PersonInformation_Activity info = Robolectric.buildActivity(PersonInformation_Activity.class).setup(state).get();
        final ImageView head = (ImageView) info.findViewById(R.id.headPortrait_PersonInformation);
        // The avatar's own load finishes first, so it cannot replace the camera photo after the
        // result.
        waitFor("avatar", () -> avatarColor(head) == 0x9E9E9E);
        // Request code 1 is delivered straight to the new instance, which has no record of
        // starting the camera.
        shadowOf(info).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(0x0000FF, avatarColor(head));
    }

    @Test
    public void aPictureWithoutAFilePathBecomesTheAvatar() throws Exception {
        // The provider's authority matches the documents uri below, and its query returns a null
        // path.
        Robolectric.setupContentProvider(DocumentProvider.class, "documents");
        photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "green.png");
        writePhoto(photo, Color.GREEN);
        int me = user("文档", "1");
        String oldHead = self(me).getString("headimage");
        PersonInformation_Activity info = photoChoice("文档");
        tap(popup().getContentView().findViewById(R.id.album));
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents/image/1")));
        assertNotNull(((ImageView) info.findViewById(R.id.headPortrait_PersonInformation)).getDrawable());
        click(info, R.id.alterMessage);
        waitToast("提交成功！");
        assertNotEquals(oldHead, self(me).getString("headimage"));
    }

    @Test
    public void shareHandsTheAppToOnekeyShare() throws Exception {
        user("分享", "1");
        Menu_Activity m = mineTab("分享").get();
        click(m, R.id.share_Mine);
        boolean shared = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OnekeyShare")) {
            // Passes when any log entry under the OnekeyShare tag holds both the share text and
            // the app name as site.
            shared |= item.msg.contains("text=我只是想叫个床") && item.msg.contains("site=" + m.getString(R.string.app_name));
        }
        assertTrue(shared);
    }
}
