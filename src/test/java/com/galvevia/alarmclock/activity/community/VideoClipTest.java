/*
 * Drives the video-clip flows under Robolectric, end to end. The menu popup starts a recorder for
 * a result, and that result is fed back to the menu, which leads to the preview screen being
 * played and uploaded. The camera screen is driven through its shutter while the shadow
 * MediaRecorder's state and the progress bar are polled. cameraScreen, playsThreeSeconds and
 * upload are shared steps; the last two are package-level statics. The server, accounts and waits
 * come from the base-class helpers start, launch, click, idle, waitFor and clips.
 */
package com.galvevia.alarmclock.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;

import com.duanqu.qupai.android.app.QupaiRecordActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Job 6: recording a video clip (Qupai recorder or the camera screen), previewing and uploading it. */
public class VideoClipTest extends CommunityTestBase {

    /** The Menu popup's video item: the Qupai recorder's clip and thumbnail go to the preview. */
    @Test
    public void qupaiClipPlaysAndUploadsWithThumbnail() throws Exception {
        Menu_Activity menu = start("13800000031", "我", "1");
        click(menu, R.id.menu_middle);
        idle(1200);
        popup(R.id.menuMiddle_ImageView_videoRecord).performClick();
        // The popup starts the recorder for a result. Its Intent is used both to launch the
        // recorder and as the request that receiveResult matches.
        Intent record = shadowOf(menu).getNextStartedActivityForResult().intent;
        Activity qupai = launch(QupaiRecordActivity.class, record).get();
        // Hands the recorder's result code and data back to the menu as if the recorder had
        // finished. Only after this does the menu have a preview screen to start.
        shadowOf(menu).receiveResult(record, shadowOf(qupai).getResultCode(), shadowOf(qupai).getResultIntent());
        VideoPlayActivity play = start(menu, VideoPlayActivity.class).get();
        playsThreeSeconds(play);

        play.findViewById(R.id.remark_Video).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.myRemark_Audio)).setText("早安");
        positive(ShadowAlertDialog.getLatestAlertDialog());
        upload(play);
        // The first clip entry must carry the typed remark, a duration of 3 seconds and a
        // non-empty thumbnail field.
        JSONObject uploaded = clips(me, 2).getJSONObject(0);
        assertEquals("早安", uploaded.getString("remark"));
        assertEquals(3, uploaded.getInt("duration"));
        assertFalse(uploaded.getString("scaledimage").isEmpty());
    }

    @Test
    public void uploadWithoutNetworkSaysSo() throws Exception {
        // The preview is launched with nothing but a saveFilePath extra, which points at an empty
        // temporary .mp4.
        Intent preview = new Intent().putExtra("saveFilePath", File.createTempFile("clip", ".mp4").getPath());
        uploadFailsOffline(launch(VideoPlayActivity.class, preview).get(), R.id.submitVideoFile);
    }

    /** The camera screen (nothing in the app opens it): rotate, record until the 15 s limit, confirm. */
    @Test
    public void cameraScreenRecordsFifteenSecondsAndUploads() throws Exception {
        start("13800000032", "我", "1");
        // cameraScreen registers two cameras and raises the preview surface before anything is
        // clicked.
        VideoRecordActivity camera = cameraScreen().get();
        click(camera, R.id.rotateCamera);
        // Confirm stays disabled until a recording reaches its limit. It is checked again after
        // 15.1 s.
        assertFalse(camera.findViewById(R.id.videoRecordConfirm).isEnabled());

        click(camera, R.id.record_shutter);
        // The recorder is read from the activity's private mRecorder field after the shutter
        // click.
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mRecorder");
        // Polls rather than asserting at once: both the recorder state and the progress bar must
        // have advanced.
        waitFor("recording", () -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING
                && ((ProgressBar) camera.findViewById(R.id.videoRecordProgressBar)).getProgress() > 0);
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadowOf(recorder).getVideoSource());
        // The device's recorder writes the file it was given.
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), "video".getBytes());
        // Advancing the clock 15100 ms passes the 15 s limit by 100 ms. After that, confirm must
        // be enabled.
        idle(15100);
        assertTrue(camera.findViewById(R.id.videoRecordConfirm).isEnabled());

        click(camera, R.id.videoRecordConfirm);
        VideoPlayActivity play = start(camera, VideoPlayActivity.class).get();
        playsThreeSeconds(play);
        upload(play);
        // A fresh account holds exactly one clip after one upload.
        assertEquals(1, clips(me, 2).length());
    }

    /** Leaving the camera screen while it records stops the recorder before freeing the camera and it. */
    @Test
    public void cameraScreenLeftWhileRecordingStopsFirst() throws Exception {
        start("13800000033", "我", "1");
        ActivityController<VideoRecordActivity> controller = cameraScreen();
        VideoRecordActivity camera = controller.get();
        click(camera, R.id.record_shutter);
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mRecorder");
        waitFor("recording", () -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING);
        busyPool(300);
        // Pausing alone must return the recorder to its initial, stopped state while it is still
        // unreleased.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(recorder).getState());
        // Release is checked only after destroy and 500 ms of idling, so freeing the recorder may
        // come later than the stop.
        controller.stop().destroy();
        idle(500);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    /** A stop tapped while the recorder is still starting ends the clip's timer and progress too. */
    @Test
    public void cameraScreenStoppedWhileStartingStopsItsTimer() throws Exception {
        start("13800000034", "我", "1");
        VideoRecordActivity camera = cameraScreen().get();
        busyPool(300);
        // Two shutter clicks back to back, so the second can arrive while the first start is still
        // under way.
        click(camera, R.id.record_shutter);
        click(camera, R.id.record_shutter);
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mRecorder");
        // Done when the recorder has an output path, meaning it was started, and is back in its
        // initial state, meaning it was stopped.
        waitFor("stopped", () -> shadowOf(recorder).getOutputPath() != null
                && shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_INITIAL);
        idle(1000);
        // A further second later the progress must still read 0, which shows the clip timer no
        // longer advances.
        assertEquals(0, ((ProgressBar) camera.findViewById(R.id.videoRecordProgressBar)).getProgress());
    }

    /** The camera screen with both cameras, its preview surface up. */
    private static ActivityController<VideoRecordActivity> cameraScreen() {
        // Registers camera ids 0 and 1, each with facing equal to its id. That gives one
        // back-facing camera (CAMERA_FACING_BACK is 0) and one front-facing camera
        // (CAMERA_FACING_FRONT is 1) for rotateCamera to switch between.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ActivityController<VideoRecordActivity> controller = launch(VideoRecordActivity.class, new Intent());
        SurfaceView preview = (SurfaceView) controller.get().findViewById(R.id.camera_preview);
        // A SurfaceView gets no real surface under Robolectric. Each registered callback is
        // therefore told by hand that the surface exists and measures 480x640.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), 0, 480, 640);
        }
        return controller;
    }

    /** The surface comes up, the clip plays, shows 00:03, and offers a replay at its end. */
    static void playsThreeSeconds(VideoPlayActivity play) {
        TextureView video = (TextureView) play.findViewById(R.id.videoView);
        // Robolectric creates no surface texture for a TextureView, so the listener is called
        // directly to start playback.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 480);
        waitText(play, R.id.videoDuration, "00:03");
        // video_stop becoming visible marks the end of the clip. Clicking it replays the clip and
        // hides the view again.
        waitFor("end of clip", () -> play.findViewById(R.id.video_stop).getVisibility() == View.VISIBLE);
        click(play, R.id.video_stop);
        assertEquals(View.GONE, play.findViewById(R.id.video_stop).getVisibility());
    }

    static void upload(VideoPlayActivity play) {
        click(play, R.id.submitVideoFile);
        // Both conditions must hold: the screen is finishing and the latest toast is the success
        // text.
        waitFor("uploaded", () -> play.isFinishing() && "保存成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
