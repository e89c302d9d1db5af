/*
 * Checks the full-screen photo album and the wake-up request. Photos are published outside the app
 * with a multipart POST to the publish endpoint, signed like the app's requests. The feed row's
 * photo grid then opens the album at the tapped index. The wake test goes from a feed avatar to
 * the author's homepage and the custom wake screen, picks today at 7:05, and reads the resulting
 * friend message back from the server.
 */
package com.galvevia.alarmclock.activity.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.mine.PersonalHomepageActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

/** Job 8: a dynamic's photos full screen; job 9: asking a friend to wake you. */
public class PhotoAndWakeTest extends InteractionTestBase {

    @Test
    public void viewPhotosFullScreen() throws Exception {
        publishPhotos(user("Bob"), "three views", 3);
        user("Alice");
        Menu_Activity menu = login("Alice").get();
        ListView list = feed(menu, 1);
        GridView photos = (GridView) row(list, 0).findViewById(R.id.dynamic_image_gridview);
        idle();
        // Tapping the second photo (index 1) opens the album at 2 of 3.
        tap(photos.getChildAt(1).findViewById(R.id.id_item_image));
        PhotoAlbumActivity album = start(menu, PhotoAlbumActivity.class).get();
        assertEquals("2/3", text(album, R.id.albumNum));
        ((ViewPager) album.findViewById(R.id.albumViewPager)).setCurrentItem(2);
        idle();
        // Item 2 is the third photo, so the counter reads 3/3.
        assertEquals("3/3", text(album, R.id.albumNum));
        // Tapping a page's viewpager_album_icon finishes the album.
        tap(((ViewPager) album.findViewById(R.id.albumViewPager)).getChildAt(0).findViewById(R.id.viewpager_album_icon));
        assertTrue(album.isFinishing());
    }

    @Test
    public void askAFriendToWakeMe() throws Exception {
        int bob = user("Bob");
        int alice = user("Alice");
        publish(bob, "hello");
        Menu_Activity menu = login("Alice").get();
        tap(row(feed(menu, 1), 0).findViewById(R.id.icon));
        PersonalHomepageActivity home = start(menu, PersonalHomepageActivity.class).get();
        click(home, R.id.arouse);
        final CallBedCustomActivity wake = start(home, CallBedCustomActivity.class).get();
        // With today chosen, np_date set to 7 and np_hour set to 5 give the time 7:05 in the sent
        // message.
        click(wake, R.id.today);
        ((NumberPicker) wake.findViewById(R.id.np_date)).setValue(7);
        ((NumberPicker) wake.findViewById(R.id.np_hour)).setValue(5);
        click(wake, R.id.confirm);
        waitToast("发送信息成功");
        waitFor("closed", new Callable<Boolean>() {
            public Boolean call() {
                return wake.isFinishing();
            }
        });
        // Reads Bob's friend messages. Entry 0 must be Alice's request, with her id as sender.
        JSONObject message = post("/wake/user/getFriendMsg", new JSONObject().put("id", bob))
                .getJSONArray("resultData").getJSONObject(0);
        assertEquals("请在今天 7:05 来叫我起床", message.getString("content"));
        assertEquals(alice, message.getInt("sender"));
    }

    /** Publishes a dynamic with n pictures, in the multipart form the send screen uses. */
    private static void publishPhotos(int uid, String content, int n) throws Exception {
        // The signature is the MD5 of the JSON input followed by Data.api_secret. It is sent
        // alongside the client and target fields.
        String input = new JSONObject().put("id", uid).put("content", content).toString();
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("api_client", new StringBody(Data.api_client));
        entity.addPart("api_target", new StringBody(Data.api_target));
        entity.addPart("api_secret", new StringBody(MD5Util.MD5(input + Data.api_secret)));
        // The input part names UTF-8 explicitly so non-ASCII content survives.
        entity.addPart("api_input", new StringBody(input, Charset.forName("utf-8")));
        for (int i = 0; i < n; i++) {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // Each picture is a 40x30 RGB image encoded as PNG and named p0.jpg, p1.jpg and so on.
            // All share the api_files part name.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            entity.addPart("api_files", new ByteArrayBody(png.toByteArray(), "p" + i + ".jpg"));
        }
        // Posts straight to Data.serverIP, the server address the app's Data class holds.
        HttpPost request = new HttpPost(Data.serverIP + "/wake/dynamic/publishDynamic");
        request.setEntity(entity);
        new DefaultHttpClient().execute(request);
    }
}
