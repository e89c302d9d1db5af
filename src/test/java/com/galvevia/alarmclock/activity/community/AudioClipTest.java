/*
 * Tests the voice recording screens, the preview screen and the custom record buttons under
 * Robolectric. A recording is seen starting when its cache folder gains a file, and a press is
 * timed in real wall-clock time with hold(), while idle() runs scheduled work. Private fields such
 * as the recorder, handler and drawing thread are read by reflection. The first test runs the
 * whole path: record, preview with a cover and a remark, upload, then check the server's list.
 */
package com.galvevia.alarmclock.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.view.MyAudioRecordSurfaceView;
import com.galvevia.alarmclock.view.MyCircleSurfaceView;
import com.galvevia.alarmclock.view.MyCircleSurfaceView2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Job 5: recording a voice clip, previewing it with a cover and a remark, and uploading it. */
public class AudioClipTest extends CommunityTestBase {

    @Test
    public void recordPreviewAndUploadAudio() throws Exception {
        // Clears the fake media table and registers the provider as "media", so the album pick
        // below resolves through it.
        FakeMediaStore.install();
        Menu_Activity menu = start("13800000011", "我", "1");
        click(menu, R.id.menu_middle);
        idle(1200);
        popup(R.id.menuMiddle_ImageView_audioRecord).performClick();
        ActivityController<AudioRecordActivity> recorder = start(menu, AudioRecordActivity.class);
        AudioRecordActivity record = recorder.get();
        View button = record.findViewById(R.id.myCircleSurfaceView_AudioRecord);
        File folder = CrashApplication.imageManager.getCacheFolder("record");
        // Counts existing files so each new recording shows up as one more.
        int before = folder.list().length;

        // Too short: released after half a second; the recorder stops a second later.
        touch(button, MotionEvent.ACTION_DOWN);
        // The recording has started once its output file appears.
        files(folder, before + 1);
        idle(500);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        waitText(record, R.id.recordTime, "停止");
        idle(600);
        // A press judged too short opens no preview.
        assertNull(shadowOf(record).getNextStartedActivity());

        // Held past the 20 s limit: the recording stops by itself and opens the preview.
        touch(button, MotionEvent.ACTION_DOWN);
        // Over a second of real time keeps the press from being judged short; the 20 s of
        // scheduler time that follows lets the limit's timer fire.
        hold(1100);
        idle(20000);
        Intent preview = started(record, AudioPlayActivity.class);
        // The release comes after the automatic stop; the label then reads 20.
        touch(button, MotionEvent.ACTION_UP);
        waitText(record, R.id.recordTime, "20");
        assertTrue(preview.getStringExtra("saveFilePath").endsWith(".m4a"));

        // Pauses and stops the recorder screen, as when the preview covers it; it is resumed at
        // the end of the test.
        recorder.pause().stop();
        AudioPlayActivity play = launch(AudioPlayActivity.class, preview).get();
        // A cover from the album, then one from the camera instead.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A row for the picked URI whose DATA column points at a real JPEG file.
        FakeMediaStore.add(picked, new String[] {MediaStore.Images.Media.DATA},
                jpeg(File.createTempFile("album", ".jpg")).getPath());
        click(play, R.id.audio_thumbnail);
        popup(R.id.album).performClick();
        // The album choice starts a pick for a result; receiveResult hands back the picked URI as
        // if the gallery had returned it.
        Intent pick = shadowOf(play).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(play).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        click(play, R.id.audio_thumbnail);
        popup(R.id.camera).performClick();
        Intent camera = shadowOf(play).getNextStartedActivityForResult().intent;
        // The camera writes to the path in EXTRA_OUTPUT, so a JPEG is written there before the
        // result returns with no data.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(play).receiveResult(camera, Activity.RESULT_OK, null);

        play.findViewById(R.id.remark_Audio).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.myRemark_Audio)).setText("起床啦");
        positive(dialog);
        // The base's player reports every clip as 3000 ms, which the preview keeps as 3 s.
        waitFor("playing", () -> ReflectionHelpers.<Integer>getField(play, "duration") == 3);
        click(play, R.id.submitAudioFile);
        waitFor("uploaded", () -> play.isFinishing() && "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // Newest first, so index 0 is the clip just uploaded as type 1.
        JSONObject uploaded = clips(me, 1).getJSONObject(0);
        assertEquals("起床啦", uploaded.getString("remark"));
        assertEquals(3, uploaded.getInt("duration"));
        // A non-empty scaledimage shows the cover went up with the clip.
        assertFalse(uploaded.getString("scaledimage").isEmpty());
        // Bringing the recorder screen back after a finished upload finishes it.
        recorder.restart().start().resume();
        assertTrue(record.isFinishing());
    }

    @Test
    public void uploadWithoutNetworkSaysSo() throws Exception {
        // Only a real path is needed; uploadFailsOffline points the server at a closed local port
        // so the send fails.
        Intent preview = new Intent().putExtra("saveFilePath", File.createTempFile("clip", ".m4a").getPath());
        uploadFailsOffline(launch(AudioPlayActivity.class, preview).get(), R.id.submitAudioFile);
    }

    /** The ripple that repeats every 2 s ends with the screen. */
    @Test
    public void recordScreenStopsItsRippleWhenClosed() {
        // Runs the full lifecycle to destroy before checking that the ripple runnable is no longer
        // posted.
        AudioRecordActivity record = launch(AudioRecordActivity.class, new Intent()).pause().stop().destroy().get();
        Handler handler = ReflectionHelpers.getField(record, "mHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(record, "startMyAnimationRunnable")));
    }

    /** A quick tap while the workers are busy is still stopped once the recorder is set up. */
    @Test
    public void recordScreenStopsATapMadeBeforeItsSetup() {
        AudioRecordActivity record = launch(AudioRecordActivity.class, new Intent()).get();
        tapWhileBusy(record.findViewById(R.id.myCircleSurfaceView_AudioRecord));
        hold(600);
        MediaRecorder recorder = ReflectionHelpers.getField(record, "myRecorder");
        // Initial state means the recorder set up after the tap was stopped again and left idle.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(recorder).getState());
    }

    /** The record button at 120 dpi keeps its size; a surface made again runs one drawing thread. */
    @Test
    @Config(qualifiers = "ldpi")
    public void recordButtonScalesAndDrawsOnOneThread() throws Exception {
        // At ldpi the density is 0.75, and the expected 37 equals 50 × 0.75 with the half dropped.
        MyCircleSurfaceView2 view = new MyCircleSurfaceView2(RuntimeEnvironment.getApplication(), null);
        view.setRadius(50);
        view.surfaceCreated(view.getHolder());
        assertEquals(37, (int) ReflectionHelpers.<Integer>getField(view, "defaultRadius"));
        // The thread started by the first surfaceCreated must end within a second once the surface
        // is made again, leaving one drawing thread.
        Thread first = ReflectionHelpers.getField(view, "thread");
        view.surfaceDestroyed(view.getHolder());
        view.surfaceCreated(view.getHolder());
        first.join(1000);
        assertFalse(first.isAlive());
        // Ends the second drawing thread.
        view.surfaceDestroyed(view.getHolder());
    }

    /** The hold buttons report the end of a press that slid off them, and a toggle press's pause. */
    @Test
    public void circleButtonReportsEveryStop() {
        MyCircleSurfaceView view = new MyCircleSurfaceView(RuntimeEnvironment.getApplication(), null);
        StringBuilder calls = new StringBuilder();
        view.recordBegin(new MyCircleSurfaceView.VideoCallBack() {
            public void play() { calls.append("play "); }
            public void stop() { calls.append("stop "); }
        });
        touch(view, MotionEvent.ACTION_DOWN);
        // Releasing at (300, 300) lands off the unlaid-out view, which must still report stop.
        touch(view, MotionEvent.ACTION_UP, 300);
        // In toggle mode, down starts, up does nothing and the next down stops, which adds the
        // second "play stop".
        view.setLongPress(false);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN}) {
            touch(view, action);
        }
        assertEquals("play stop play stop ", calls.toString());

        MyAudioRecordSurfaceView audio = new MyAudioRecordSurfaceView(RuntimeEnvironment.getApplication(), null);
        StringBuilder audioCalls = new StringBuilder();
        audio.recordBegin(new MyAudioRecordSurfaceView.VideoCallBack() {
            public void play() { audioCalls.append("play "); }
            public void stop() { audioCalls.append("stop "); }
        });
        // The audio button in toggle mode must give the same play then stop for down, up, down.
        audio.setLongPress(false);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN}) {
            touch(audio, action);
        }
        assertEquals("play stop ", audioCalls.toString());
    }

    /** The second recorder: a short press is dropped and deleted, a tap made meanwhile is ignored, a longer one goes to the preview. */
    @Test
    public void secondRecorderDropsShortPress() throws Exception {
        start("13800000012", "我", "1");
        AudioRecord2Activity record = launch(AudioRecord2Activity.class, new Intent()).get();
        // As on a device, a recorder that is still recording refuses a new setup.
        ReflectionHelpers.setField(record, "myRecorder", new MediaRecorder() {
            @Override
            public void setAudioSource(int source) {
                if (shadowOf(this).getState() == ShadowMediaRecorder.STATE_RECORDING) throw new IllegalStateException();
                super.setAudioSource(source);
            }
        });
        View button = record.findViewById(R.id.audioRecord);
        File folder = CrashApplication.imageManager.getCacheFolder("audio");
        int before = folder.list().length;
        touch(button, MotionEvent.ACTION_DOWN);
        files(folder, before + 1);
        idle(500);
        touch(button, MotionEvent.ACTION_UP);
        // This tap lands while the short press's stop is still due, and must be ignored.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        idle(1100);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        // The too-short recording's file is deleted, so the count is back to where it began.
        assertEquals(before, folder.list().length);

        touch(button, MotionEvent.ACTION_DOWN);
        files(folder, before + 1);
        hold(1100);
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(new File(started(record, AudioPlayActivity.class).getStringExtra("saveFilePath")).exists());
    }

    /** A quick tap while the workers are busy is still stopped and dropped once the recorder is set up. */
    @Test
    public void secondRecorderDropsATapMadeBeforeItsSetup() throws Exception {
        start("13800000013", "我", "1");
        AudioRecord2Activity record = launch(AudioRecord2Activity.class, new Intent()).get();
        tapWhileBusy(record.findViewById(R.id.audioRecord));
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        MediaRecorder recorder = ReflectionHelpers.getField(record, "myRecorder");
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(recorder).getState());
    }

    /** A press that slides off the button still ends the recording; closing the screen frees the recorder. */
    @Test
    public void secondRecorderEndsASlidOffPressAndFreesTheRecorder() throws Exception {
        start("13800000014", "我", "1");
        ActivityController<AudioRecord2Activity> controller = launch(AudioRecord2Activity.class, new Intent());
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "myRecorder");
        touch(controller.get().findViewById(R.id.audioRecord), MotionEvent.ACTION_DOWN);
        waitFor("recording", () -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING);
        hold(1100);
        // Releasing at (300, 300) slides off the button, yet the preview still opens.
        touch(controller.get().findViewById(R.id.audioRecord), MotionEvent.ACTION_UP, 300);
        started(controller.get(), AudioPlayActivity.class);
        controller.pause().stop().destroy();
        // Destroying the screen leaves its recorder released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    private static void touch(View view, int action) {
        touch(view, action, 0);
    }

    private static void touch(View view, int action, float at) {
        // The event sits at (at, at) with zero times; idle(0) runs whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0));
        idle(0);
    }

    /** A quick tap while the app's workers are busy; a second later the short press's stop is due. */
    private static void tapWhileBusy(View button) {
        // Three sleeps fill the pool's three threads, so setup work sent to the pool waits about
        // 300 ms.
        busyPool(300);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // Leaves time for the short press's stop, due a second after it.
        idle(1100);
    }

    /** The recorders time a press by the wall clock, so a long press lets that much real time pass. */
    private static void hold(long millis) {
        long start = System.currentTimeMillis();
        // Polls until the wall clock has moved by at least millis.
        waitFor("held " + millis + " ms", () -> System.currentTimeMillis() - start >= millis);
    }

    private static void files(File folder, int count) {
        // Polls because the recorder creates or deletes its file off the test thread.
        waitFor(count + " files", () -> folder.list().length == count);
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 × 30 bitmap saved as JPEG at quality 90 gives a real image file that can be
            // decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
