/*
 * Drives MainActivity in Robolectric against a camera process that StandInCamera starts on the
 * loopback address, so each test goes through the app's LAN search, TCP login and packet handling.
 * A test starts the process and builds the activity. It then presses views or types lines such as
 * "trigger on" or "radar 12 8" into the camera. Next it waits with idleUntil, which runs the main
 * looper in real time, for views, files or camera output to change. MainActivity.mCam is static
 * and outlives an activity, so tearDown waits for it to drop before the next test connects.
 */
package com.alranix.cam.ivdriver;

import static com.alranix.cam.ivdriver.StandInCamera.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranix.cars.iveco_cam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import alranix.ufo.sdk.utils.StoragePaths;

/** MainActivity against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCameraTest {

    /**
     * Set by online or directly by a test; either stays null if a test fails before setting it,
     * which tearDown allows for.
     */
    private ActivityController<MainActivity> controller;
    private StandInCamera camera;

    /** Starts the camera, resumes MainActivity and waits until the LAN search has connected it. */
    private MainActivity online(String... cameraArgs) throws Exception {
        camera = new StandInCamera(cameraArgs);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The camera prints the user name it received, and "accepted" only when name and password
        // match its own, so camera args that change --user or --password make this wait fail after
        // 30 s.
        camera.expect("login demo_user accepted");
        // The camera accepting the login is not the same moment as mCam reporting connected, so
        // this also waits for the phone side.
        idleUntil(() -> MainActivity.mCam.isConnected());
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (controller != null) {
                // Destroying the activity is expected to close the link; without this wait the
                // static mCam could still be connected when the next test starts.
                controller.pause().stop().destroy();
                idleUntil(() -> !MainActivity.mCam.isConnected());
            }
        } finally {
            // Runs even if the wait above times out; the camera binds the fixed ports 8899, 8898
            // and 6320, so a process left running would keep the next one from starting.
            if (camera != null) {
                camera.close();
            }
        }
    }

    private static int imageOf(View view) {
        // Gives the resource id that the view's current drawable was made from, as Robolectric
        // records it, so tests can compare against R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchConnectsAndDroppedLinkSearchesAgain() throws Exception {
        MainActivity main = online();
        View wifi = main.findViewById(R.id.iv_wifi_setting);
        idleUntil(() -> imageOf(wifi) == R.drawable.wifi_connect);
        assertEquals("127.0.0.1", MainActivity.mCam.getTCP_HOST());
        // While connected, a click on the icon is expected to start no activity; disconnected, the
        // same click must open the system settings.
        wifi.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Killing the camera process drops the TCP link without any logout packet.
        camera.close();
        idleUntil(() -> imageOf(wifi) == R.drawable.wifi_disconnect);
        wifi.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // A new process on the same ports must be found by a fresh search with the same activity;
        // keeping it in the field lets tearDown close it.
        camera = new StandInCamera();
        camera.expect("login demo_user accepted");
        idleUntil(() -> imageOf(wifi) == R.drawable.wifi_connect);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The camera's password becomes "another", which differs from what the app sends, so it
        // answers with a refusal and closes the link.
        camera = new StandInCamera("--password", "another");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // expect drops lines that do not match, so "link closed" is only found because it is
        // printed after the refusal line.
        camera.expect("login demo_user refused");
        camera.expect("link closed");
        // No wait here: the camera has already closed the link, and the app is expected never to
        // have counted itself connected.
        assertFalse(MainActivity.mCam.isConnected());
        assertEquals(R.drawable.wifi_disconnect, imageOf(controller.get().findViewById(R.id.iv_wifi_setting)));
    }

    private static boolean showsVideo(ImageView view) {
        // True only for a 320x240 bitmap whose middle row differs in colour between x=10 and
        // x=310; a blank or one-colour bitmap fails, as does a drawable that is not a
        // BitmapDrawable.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getWidth() == 320 && b.getHeight() == 240 && b.getPixel(10, 120) != b.getPixel(310, 120);
    }

    private void playAndBack() {
        MainActivity main = controller.get();
        // The camera prints "video open" when it receives the open-video command with option 0.
        main.findViewById(R.id.iv_play).performClick();
        camera.expect("video open");
        ImageView gl = main.findViewById(R.id.gl_view);
        // Both must hold: a frame from the stream in gl_view and the video layout shown.
        idleUntil(() -> showsVideo(gl) && main.findViewById(R.id.rl_videoActivity).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.iv_back).performClick();
        camera.expect("video closed");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_mainActivity).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_videoActivity).getVisibility());
    }

    @Test
    public void liveVideoH264() throws Exception {
        online();
        playAndBack();
    }

    @Test
    public void liveVideoMjpeg() throws Exception {
        // --mjpeg makes the camera send JPEG frames under type 0x65 instead of H.264, and the same
        // checks must pass.
        online("--mjpeg");
        playAndBack();
    }

    @Test
    public void reverseTriggerRecordsAndReleaseMovesTaskBack() throws Exception {
        // Emptied first so that only the files made below count when checking which recordings are
        // deleted.
        File dir = new File(StoragePaths.rootDir + "/DCIM/UFO" + StoragePaths.videoDir);
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Six empty mp4 files, each with a png thumbnail, with modification times one second
        // apart, so index 0 is the oldest.
        for (int i = 0; i < 6; i++) {
            File old = new File(dir, "2020010100000" + i + ".mp4");
            File png = new File(dir, "2020010100000" + i + ".png");
            assertTrue(old.createNewFile() && png.createNewFile());
            old.setLastModified(1_000_000_000_000L + i * 1000);
        }
        MainActivity main = online();
        // The camera sends a trigger-on state packet; the app is expected to open video and start
        // recording on its own, with no click.
        camera.type("trigger on");
        camera.expect("video open");
        idleUntil(() -> main.findViewById(R.id.iv_video_bg).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.rl_videoActivity).getVisibility() == View.VISIBLE);
        idleUntil(() -> MainActivity.mCam.isRecordOpened());
        // Starting the recording is expected to remove the oldest mp4 and its png while the next
        // oldest stays.
        idleUntil(() -> !new File(dir, "20200101000000.mp4").exists());
        assertFalse(new File(dir, "20200101000000.png").exists());
        assertTrue(new File(dir, "20200101000001.mp4").exists());
        // The test takes the first entry of getRecordFiles as the file now being written; its
        // thumbnail has the same name ending in .png.
        File recording = MainActivity.mCam.getRecordFiles().get(0);
        File thumbnail = new File(recording.getPath().replace(".mp4", ".png"));
        idleUntil(thumbnail::exists);
        // the recording starts at the next key frame, one a second
        StandInCamera.idle(2000);

        // Trigger off is expected to close video, stop recording and move the task to the back.
        camera.type("trigger off");
        camera.expect("video closed");
        idleUntil(() -> shadowOf(main).isTaskMovedToBack());
        assertFalse(MainActivity.mCam.isRecordOpened());
        // Any exception from ffprobe counts as not yet and the wait retries; it ends once every
        // frame in the file can be read.
        idleUntil(() -> {
            try {
                return StandInCamera.ffprobeReadsVideo(recording);
            } catch (Exception e) {
                return false;
            }
        });

        // With the activity paused, a new trigger is expected to start MainActivity from the
        // application context.
        controller.pause();
        camera.type("trigger on");
        idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Back to resumed before tearDown pauses, stops and destroys the activity.
        controller.resume();
    }

    @Test
    public void radarShowsDistanceLevelsAndPlaysBandSound() throws Exception {
        MainActivity main = online();
        String pkg = main.getPackageName();
        for (int id : new int[]{R.raw.level1, R.raw.level2, R.raw.level3, R.raw.level4}) {
            // ShadowMediaPlayer needs media info for each data source; each level clip gets a 60 s
            // duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player's shadow as it is made; the last one belongs to the latest radar
        // reading.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TextView distance = main.findViewById(R.id.tv_dis);

        // Left 12 and right 8, in tenths of a metre; expected are "0.8m", left image level2_l,
        // right level3_r and the level2 clip started.
        camera.type("radar 12 8");
        idleUntil(() -> "0.8m".equals(distance.getText().toString()));
        idleUntil(() -> imageOf(main.findViewById(R.id.iv_dis_left)) == R.drawable.level2_l
                && imageOf(main.findViewById(R.id.iv_dis_right)) == R.drawable.level3_r);
        ShadowMediaPlayer sound = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.level2), sound.getDataSource());
        assertTrue(sound.getState() == ShadowMediaPlayer.State.STARTED);
        // a finished clip is released when the next level's player is made
        sound.invokeCompletionListener();

        // Left 2 and right 40; expected are "0.0m", left level5_l, right level1_r and the level4
        // clip.
        camera.type("radar 2 40");
        idleUntil(() -> "0.0m".equals(distance.getText().toString()));
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertEquals(R.drawable.level5_l, imageOf(main.findViewById(R.id.iv_dis_left)));
        assertEquals(R.drawable.level1_r, imageOf(main.findViewById(R.id.iv_dis_right)));
        assertEquals(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.level4),
                players.get(players.size() - 1).getDataSource());

        // Left 16 and right 20; expected are "1.6m" and the newest player not playing.
        camera.type("radar 16 20");
        idleUntil(() -> "1.6m".equals(distance.getText().toString()));
        assertTrue(players.get(players.size() - 1).getState() != ShadowMediaPlayer.State.STARTED);

        // a radar packet cut short after its length byte is ignored
        MainActivity.mCam.onData(100, 0, new byte[]{0x7e, (byte) 0x8f, 0x40, 5, 0, 0, 12}, 0);
        StandInCamera.idle(100);
        assertEquals("1.6m", distance.getText().toString());
    }

    @Test
    public void wifiSettingsDialogChecksConfirmsAndSends() throws Exception {
        MainActivity main = online();
        main.findViewById(R.id.tvSetting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText ssid = dialog.findViewById(R.id.et_ssid);
        EditText pwd = dialog.findViewById(R.id.et_password);
        View sure = dialog.findViewById(R.id.sure);

        sure.performClick();
        assertEquals("请输入有效的SSID", ShadowToast.getTextOfLatestToast());
        ssid.setText("MyCam");
        // A 5-character password is refused; the 9-character one below is taken.
        pwd.setText("short");
        sure.performClick();
        assertEquals("请输入有效的密码", ShadowToast.getTextOfLatestToast());
        pwd.setText("secret123");
        // The first valid press keeps the dialog open and shows a tip naming the SSID; only the
        // second press closes it and sends.
        sure.performClick();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_tip)).getText().toString().contains("MyCam"));
        sure.performClick();
        assertFalse(dialog.isShowing());
        // The camera prints the text of commands 0x0f30 and 0x0f26 after "ssid" and
        // "wifi-password"; expect returns the whole line.
        assertEquals("ssid MyCam", camera.expect("ssid"));
        assertEquals("wifi-password secret123", camera.expect("wifi-password"));
        assertEquals("MyCam", App.getSSID(main));

        // A long click is expected to toast the last SSID and password sent.
        main.findViewById(R.id.tvSetting).performLongClick();
        assertEquals("The last SSID：MyCam, password：secret123", ShadowToast.getTextOfLatestToast());
    }
}
