/*
 * Checks the record list's local-media entry against a fake media store. Songs and videos are put
 * into the store, and the record list is opened with status 0 so the entry appears. The entry then
 * opens the local audio or video screen, where the test reads the rows, jumps, filters and picks
 * one. Audio rows are checked for grouping, sidebar jumps, search and the path handed to the
 * preview. Video cells are checked for thumbnails, order and the upload of the previewed clip.
 */
package com.galvevia.alarmclock.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.community.media.LocalAudioActivity;
import com.galvevia.alarmclock.activity.community.media.LocalVideoActivity;
import com.galvevia.alarmclock.bean.LocalVideoInfo;
import com.galvevia.alarmclock.view.SideBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Job 7: picking a clip already on the phone from the record list's local entry. That entry shows
 * only for the list's status 0, which no screen sends yet, so the list is opened with that extra.
 */
public class LocalMediaTest extends CommunityTestBase {
    /**
     * Sixteen names mixing Chinese and Latin words; the loop pairs each one with a digit-first
     * name, giving 32 listed songs.
     */
    private static final String[] NAMES = {"起床", "闹钟", "早安", "晨光", "Morning", "鸟鸣", "海浪", "雨声", "Sunrise",
            "钢琴", "吉他", "Wake", "小溪", "风铃", "Alarm", "口哨"};

    /** 32 songs, half of them named with a digit first (the "#" group), and one too short to list. */
    @Test
    public void localAudioSortedSearchedAndPicked() throws Exception {
        FakeMediaStore.install();
        // At 900 ms this is the song left off the list, which is why 33 inserts give a count of
        // 32.
        song("短.mp3", 900);
        // Counting down inserts "16号" first and "1号" last, so "1号" is the newest and, as asserted
        // below, leads the "#" group.
        for (int i = 15; i >= 0; i--) {
            song((i + 1) + "号.mp3", 60000);
            song(NAMES[i] + ".mp3", 60000);
        }
        start("13800000041", "我", "1");
        RecordListActivity records = launch(RecordListActivity.class, new Intent().putExtra("status", 0)).get();
        click(records, R.id.local_media);
        LocalAudioActivity local = start(records, LocalAudioActivity.class).get();
        ListView list = (ListView) local.findViewById(R.id.audio_list);
        assertEquals(32, list.getCount());
        assertEquals("Alarm.mp3", title(list, 0));
        assertEquals("晨光.mp3", title(list, 1));
        // Newest first within the "#" group, after every letter.
        assertEquals("1号.mp3", title(list, 16));
        assertEquals("16号.mp3", title(list, 31));

        SideBar sidebar = (SideBar) local.findViewById(R.id.sidebar);
        // The sidebar is treated as 27 equal slots. For a height of 270 px, y is 270 * 26.5 / 27 =
        // 265, the middle of the last slot, which the dialog shows as "#".
        float y = sidebar.getHeight() * 26.5f / 27;
        long t = SystemClock.uptimeMillis();
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("#", text(local, R.id.dialog));
        idle(50);
        // Position 16 is the first "#" row, right after the 16 letter-named songs.
        assertEquals(16, list.getFirstVisiblePosition());
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));

        // A Latin-letter query still finds exactly one Chinese-named song, so search matches more
        // than the literal title text.
        type(local, R.id.search_Audio, "QiChuang");
        assertEquals(1, list.getCount());
        type(local, R.id.search_Audio, "钟");
        assertEquals(1, list.getCount());
        idle(50);
        // After the "钟" filter the only row is position 0, and its path is the DATA value that
        // song() stored.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent preview = started(local, AudioPlayActivity.class);
        assertEquals("/sdcard/闹钟.mp3", preview.getStringExtra("saveFilePath"));
    }

    /** Two videos: thumbnails made and cached, newest first; the picked one is previewed and uploaded. */
    @Test
    public void localVideoGridAndPreview() throws Exception {
        FakeMediaStore.install();
        // "old" is inserted before "new", so "new" in the first cell checks newest-first order.
        for (String name : new String[] {"old", "new"}) {
            File file = File.createTempFile(name, ".mp4");
            FakeMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE}, file.getPath(), name);
            // A 3 s, 64x48 video whose middle frame makes the thumbnail.
            String path = file.getPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            // The frame time is in microseconds: 1500000 is 1.5 s, the middle of the 3000 ms
            // duration.
            ShadowMediaMetadataRetriever.addFrame(path, 1500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        start("13800000042", "我", "1");
        RecordListActivity records = launch(RecordListActivity.class,
                new Intent().putExtra("status", 0).putExtra("type", 2)).get();
        assertEquals("本地视频", text(records, R.id.local_media));
        click(records, R.id.local_media);
        LocalVideoActivity local = start(records, LocalVideoActivity.class).get();
        GridView grid = (GridView) local.findViewById(R.id.video_grid);
        // The adapter may not be set when polling begins, so it is checked before the child count.
        waitFor("two videos", () -> grid.getAdapter() != null && grid.getChildCount() == 2);
        assertEquals("new", ((TextView) grid.getChildAt(0).findViewById(R.id.title_LocalVideo)).getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent preview = started(local, VideoPlayActivity.class);
        LocalVideoInfo info = preview.getParcelableExtra("LocalVideoInfo");
        // The thumbnail path in the parcel must name a non-empty file, which shows the frame was
        // written to disk.
        assertTrue(new File(info.getImgUrl()).length() > 0);
        VideoPlayActivity play = launch(VideoPlayActivity.class, preview).get();
        VideoClipTest.playsThreeSeconds(play);
        VideoClipTest.upload(play);
        // Type 2 reads the video clips; a non-empty scaledimage shows the upload carried the
        // thumbnail.
        assertFalse(clips(me, 2).getJSONObject(0).getString("scaledimage").isEmpty());
    }

    /**
     * The values follow the column order: the path under /sdcard, the duration in ms, then the
     * display name.
     */
    private static void song(String name, long millis) {
        FakeMediaStore.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME}, "/sdcard/" + name, millis, name);
    }

    private static String title(ListView list, int position) {
        // Builds the row from the adapter with no recycled view, so rows scrolled out of sight,
        // such as position 31, can still be read; the list's children cover only the visible rows.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title_LocalAudio)).getText().toString();
    }
}
