/*
 * Robolectric tests for the screen that posts a dynamic: typing against its character counter,
 * picking photos in PhotoActivity, adding a camera shot, removing items with a long press, and
 * sending to the running server, whose stored post is then read back. MediaImages, registered
 * under the media authority, answers image queries by listing the PNG files the tests write into
 * ALBUM, so the album shows those seven pictures. The pick, openAlbum and backFromAlbum helpers
 * chain together. Each pick opens the album from the send screen, taps grid positions, then hands
 * the album's started intent back to the still-open send controller and checks how many photos it
 * shows. Both failure tests end in sendFails.
 */
package com.galvevia.alarmclock.activity.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.bean.Data;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Job 2: posting a dynamic with text and photos from the album and the camera. */
public class SendDynamicTest extends InteractionTestBase {
    /**
     * query reads this folder on every call, so the pictures must be written here before the album
     * screen asks for them.
     */
    static final File ALBUM = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "trip");

    /** The device's media store: lists the pictures in ALBUM; a scanned file keeps its own uri. */
    public static class MediaImages extends ContentProvider {
        /**
         * Projection, selection and order are ignored. The cursor has the single DATA column and
         * one row per file path, in the order listFiles returns them.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (File file : ALBUM.listFiles()) cursor.addRow(new Object[]{file.getPath()});
            return cursor;
        }
        /**
         * Any method name gets the same answer: a file uri built from the path passed as arg,
         * under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * onCreate returns true so the provider is usable. The write and type methods do nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void postTextAndPhotosShowsInFeed() throws Exception {
        int alice = user("Alice");
        // Seven pictures, one more than the six allowed, so a seventh pick can run into the limit.
        for (int i = 1; i <= 7; i++) picture(new File(ALBUM, "p" + i + ".png"));
        // Registered under the authority MediaStore uses, so image queries reach MediaImages.
        Robolectric.setupContentProvider(MediaImages.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Menu_Activity> menuController = login("Alice");
        Menu_Activity menu = menuController.get();
        // The feed is read with no rows before posting. The read with one row at the end shows
        // what the post added.
        feed(menu, 0);
        ActivityController<SendDynamic> controller = openSend(menu);
        final SendDynamic send = controller.get();

        // The counter falls by one a Chinese character, and the 151st is refused.
        EditText edit = (EditText) send.findViewById(R.id.edit_tip5);
        // Inserting one character at a time at the cursor sends each through the field's listener.
        // The first 150 fill the limit and take the counter to 0, and the 151st is refused with
        // the toast.
        for (int i = 0; i < 151; i++) edit.getText().insert(edit.getSelectionStart(), "早");
        idle();
        assertTrue(ShadowToast.showedToast("你输入的字数已经超过了限制！"));
        assertEquals(150, edit.length());
        assertEquals("0", text(send, R.id.tip7));
        // The field ends up holding only the English phrase. Its twelve characters leave the
        // counter at 146, not 138, so Latin text is not counted one per character like Chinese.
        type(send, R.id.edit_tip5, "good morning");
        assertEquals("146", text(send, R.id.tip7));

        // Album: at most 6, and a picked photo can be unpicked.
        GridView grid = pick(controller, 6, 0, 1, 2, 3, 4, 5, 6, 0, 6);
        assertTrue(ShadowToast.showedToast("最多上传6张图片"));

        // Reselect starts over.
        click(send, R.id.again);
        PhotoActivity album = openAlbum(send);
        // Only two taps here, and backFromAlbum expects 2. That holds only if Reselect dropped the
        // six earlier picks.
        tap(((GridView) album.findViewById(R.id.photo_gridview)).getChildAt(2));
        tap(((GridView) album.findViewById(R.id.photo_gridview)).getChildAt(3));
        backFromAlbum(album, controller, 2);

        // Camera: the shot written to the given file is added, and the add button goes.
        click(send, R.id.edit_tip6);
        tap(popup(R.id.camera));
        // The camera intent is caught rather than run. Its EXTRA_OUTPUT uri names the file the
        // screen will read.
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // RESULT_OK comes with no data intent, so the photo can only be found through the path the
        // screen chose itself.
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // Two album photos plus the camera shot make 3.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, send.findViewById(R.id.edit_tip6).getVisibility());

        // A long press shows the item's delete mark, which removes it.
        longPress(grid, 0);
        tap(grid.getChildAt(0).findViewById(R.id.id_delete_image));
        // 3 − 1 after the delete mark is tapped.
        assertEquals(2, grid.getAdapter().getCount());

        click(send, R.id.textView_send);
        // The screen finishes only once the server has answered the send.
        waitFor("sent", new Callable<Boolean>() {
            public Boolean call() {
                return send.isFinishing();
            }
        });
        // type 1 with lastdid 0 asks for the user's own dynamics from the start. imageUrl is a
        // comma-separated list, so its parts count the uploaded images.
        JSONObject mine = post("/wake/dynamic/getDynamics", new JSONObject().put("id", alice).put("lastdid", 0).put("type", 1))
                .getJSONArray("resultData").getJSONObject(0);
        assertEquals(2, mine.getString("imageUrl").split(",").length);
        // Pausing and resuming the menu makes it read the feed again.
        menuController.pause().resume();
        ListView list = feed(menu, 1);
        assertEquals("good morning", text(row(list, 0), R.id.tv_thing));
        assertEquals(2, ((GridView) row(list, 0).findViewById(R.id.dynamic_image_gridview)).getAdapter().getCount());
    }

    /** Only the photos in this post count against its six: not removed ones, not an earlier post's. */
    @Test
    public void removedAndEarlierPicksLeaveRoom() throws Exception {
        user("Alice");
        for (int i = 1; i <= 7; i++) picture(new File(ALBUM, "p" + i + ".png"));
        Robolectric.setupContentProvider(MediaImages.class, "media");
        Menu_Activity menu = login("Alice").get();
        ActivityController<SendDynamic> controller = openSend(menu);
        // Six picks, and the long press removes one, leaving five. A sixth pick must then be
        // accepted, which fails if the removed photo still counted.
        GridView grid = pick(controller, 6, 0, 1, 2, 3, 4, 5);
        longPress(grid, 0);
        tap(grid.getChildAt(0).findViewById(R.id.id_delete_image));
        pick(controller, 6, 6);
        final SendDynamic send = controller.get();
        click(send, R.id.textView_send);
        waitFor("sent", new Callable<Boolean>() {
            public Boolean call() {
                return send.isFinishing();
            }
        });
        // showedToast checks every toast shown so far in this test, so this also proves no earlier
        // pick was refused. Six picks on a new send screen must fit, which fails if the sent
        // post's photos still counted.
        pick(openSend(menu), 6, 0, 1, 2, 3, 4, 5);
        assertFalse(ShadowToast.showedToast("最多上传6张图片"));
    }

    /** Picks album photos by position; the send screen then shows that many. */
    private static GridView pick(ActivityController<SendDynamic> controller, int shown, int... positions) {
        // Every call starts from the add button's popup. Grid children are looked up again on each
        // tap.
        click(controller.get(), R.id.edit_tip6);
        PhotoActivity album = openAlbum(controller.get());
        for (int i : positions) tap(((GridView) album.findViewById(R.id.photo_gridview)).getChildAt(i));
        return backFromAlbum(album, controller, shown);
    }

    @Test
    public void failedSendClosesTheProgressAndSays() throws Exception {
        user("Alice");
        final SendDynamic send = openSend(login("Alice").get()).get();
        type(send, R.id.edit_tip5, "good morning");
        // With the server stopped, the send request cannot get an answer.
        server.stop();
        sendFails(send);
    }

    @Test
    public void unreadableAnswerClosesTheProgressAndSays() throws Exception {
        user("Alice");
        Menu_Activity menu = login("Alice").get();
        // Data.serverIP is static and read per request. Changing it after login leaves login on
        // the working address and sends only the post to the bad path.
        Data.serverIP += "/files";      // a path the server has no page for: an empty 404
        SendDynamic send = openSend(menu).get();
        type(send, R.id.edit_tip5, "good morning");
        sendFails(send);
    }

    private static void sendFails(final SendDynamic send) {
        click(send, R.id.textView_send);
        // The error toast comes first. Then the progress dialog must close, and the send screen
        // must stay open.
        waitToast("result返回失败!");
        waitFor("progress closed", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(send.isFinishing());
    }

    /** From the menu's middle popup. */
    private static ActivityController<SendDynamic> openSend(Menu_Activity menu) {
        // The middle menu button opens a popup whose send-dynamic item starts SendDynamic from the
        // menu.
        click(menu, R.id.menu_middle);
        tap(popup(R.id.menuMiddle_ImageView_sendDynamic));
        return start(menu, SendDynamic.class);
    }

    private static void picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 40×30 RGB image, any readable PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static PhotoActivity openAlbum(SendDynamic send) {
        tap(popup(R.id.album));
        final PhotoActivity album = start(send, PhotoActivity.class).get();
        // Seven children means every file in ALBUM has been listed. With any other number of files
        // this wait never ends.
        waitFor("album listed", new Callable<Boolean>() {
            public Boolean call() {
                return ((GridView) album.findViewById(R.id.photo_gridview)).getChildCount() == 7;
            }
        });
        return album;
    }

    /** Confirms the album; its result reaches the send screen already open. */
    private static GridView backFromAlbum(PhotoActivity album, ActivityController<SendDynamic> send, int shown) {
        tap(album.findViewById(R.id.ok));
        assertTrue(album.isFinishing());
        // The intent the album started is delivered to the open send controller through newIntent
        // instead of building a new screen. idle then runs the resulting updates.
        send.newIntent(shadowOf(album).getNextStartedActivity());
        idle();
        GridView grid = (GridView) send.get().findViewById(R.id.send_to_gridview);
        assertEquals(shown, grid.getAdapter().getCount());
        return grid;
    }

    private static void longPress(GridView grid, int i) {
        View item = grid.getChildAt(i);
        // The touch lands at the centre of the item, in grid coordinates.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A list view first waits the tap timeout before it starts the long-press check. The
        // second wait then passes the long-press timeout, and each wait has 50 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
