/*
 * Drives UFOSDK as the app does, over a loopback link to StandInCamera, and checks what reaches
 * the camera, the audio output and the storage folders. connect and openVideo bring the shared
 * singleton to a connected, video-open state by waiting on camera.expect lines and SDK flags.
 * tearDown disconnects and waits for both flags to drop, so the next test finds the singleton
 * idle. Tests wait with idle and idleUntil instead of callbacks. The file tests empty their
 * folders first so file counts start from zero.
 */
package alranix.ufo.sdk;

import static com.alranix.cam.ivdriver.StandInCamera.idle;
import static com.alranix.cam.ivdriver.StandInCamera.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alranix.cam.ivdriver.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import alranix.ufo.sdk.utils.StoragePaths;

/** The SDK's public calls, used as MainActivity uses the SDK, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UFOSDKTest {

    /**
     * The SDK is the shared singleton, so its state outlives each test; tearDown resets it.
     */
    private final UFOSDK sdk = UFOSDK.shareInstance();
    private StandInCamera camera;
    /**
     * Counts frames delivered through videoData; openVideo waits until there are more than two.
     */
    private final AtomicInteger frames = new AtomicInteger();

    private void connect() throws Exception {
        camera = new StandInCamera();
        sdk.setUser("demo_user");
        sdk.setPwd("YOUR_CAM_PASSWORD");
        sdk.setTCP_HOST("127.0.0.1");
        sdk.setSDKCallback(new UFOSDK.UFOSDKCallback() {
            @Override
            public void connectStateChange(boolean result) {
            }

            @Override
            public void videoData(Bitmap bitmap, int videoWidth, int videoHeight) {
                frames.incrementAndGet();
            }
        });
        assertTrue(sdk.connect(RuntimeEnvironment.getApplication()));
        camera.expect("login demo_user accepted");
        idleUntil(sdk::isConnected);
    }

    private void openVideo() {
        assertTrue(sdk.openVideo(0));
        camera.expect("video open");
        // Waiting for three frames checks that decoding works, not just that the video flag is
        // set.
        idleUntil(() -> sdk.isVideoOpened() && frames.get() > 2);
    }

    @After
    public void tearDown() throws Exception {
        sdk.setSDKCallback(null);
        if (camera != null) {
            try {
                sdk.disconnect();
                camera.expect("link closed");
                idleUntil(() -> !sdk.isConnected() && !sdk.isVideoOpened());
            } finally {
                camera.close();
            }
        }
    }

    @Test
    public void audioPlaysTheCamerasTone() throws Exception {
        connect();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // The shadow reports each buffer written to an AudioTrack. Writes may come from another
        // thread, so pcm is guarded by its own lock.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (pcm) {
                pcm.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // opened, closed and opened again on the same link: the same clean tone each time
            for (int open = 0; open < 2; open++) {
                synchronized (pcm) {
                    pcm.reset();
                }
                assertTrue(sdk.openAudio());
                camera.expect("audio open");
                // 16000 bytes are 8000 16-bit samples.
                idleUntil(() -> pcm.size() >= 16000);
                byte[] second;
                synchronized (pcm) {
                    second = Arrays.copyOfRange(pcm.toByteArray(), 0, 16000);
                }
                int crossings = 0, peak = 0;
                for (int i = 2; i < second.length; i += 2) {
                    // Samples are little-endian: the low byte is masked to unsigned and the high
                    // byte carries the sign.
                    short a = (short) ((second[i - 2] & 0xff) | second[i - 1] << 8);
                    short b = (short) ((second[i] & 0xff) | second[i + 1] << 8);
                    // A sign change between neighbouring samples counts as one zero crossing.
                    if ((a < 0) != (b < 0)) {
                        crossings++;
                    }
                    peak = Math.max(peak, Math.abs(b));
                }
                // one second of a 440 Hz tone crosses zero 880 times; the stand-in's level is 4096
                assertTrue("crossings " + crossings, Math.abs(crossings - 880) < 20);
                assertTrue("peak " + peak, peak > 3600 && peak < 5000);

                sdk.closeAudio();
                camera.expect("audio closed");
                // After 300 ms any queued audio has drained; the size must then hold still for 500
                // ms, showing playback stopped.
                idle(300);
                int size = pcm.size();
                idle(500);
                assertEquals(size, pcm.size());
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void commandsReachTheCamera() throws Exception {
        connect();
        // Flip and mirror are refused while video is not open.
        assertFalse(sdk.videoFlip());
        assertFalse(sdk.videoMirror());
        openVideo();
        assertTrue(sdk.videoFlip());
        camera.expect("flip 1");
        assertTrue(sdk.videoMirror());
        camera.expect("mirror 1");
        assertTrue(sdk.tfOpenRecord());
        // tfOpenRecord sends 0 and tfCloseRecord sends 1 to the camera.
        camera.expect("tf-record 0");
        assertTrue(sdk.tfCloseRecord());
        camera.expect("tf-record 1");
        assertTrue(sdk.tfSnapshot());
        camera.expect("tf-snapshot");
        // A 33-character SSID and one with a non-ASCII letter are refused by the SDK itself.
        assertFalse(sdk.setWIFISSID("123456789012345678901234567890123"));
        assertFalse(sdk.setWIFISSID("Caméra"));
        assertTrue(sdk.setWIFISSID("Rear Cam 2"));
        assertEquals("ssid Rear Cam 2", camera.expect("ssid"));
        // The int 3 reaches the camera as four little-endian bytes, which it prints as 03000000.
        assertTrue(sdk.otherCmdSend(0x0F35, 3, null));
        assertEquals("command 0x0f35 03000000", camera.expect("command"));
        assertTrue(sdk.otherCmdSend(0x0F26, 0, "pass1234".getBytes()));
        assertEquals("wifi-password pass1234", camera.expect("wifi-password"));
    }

    @Test
    public void flyControlGoesToTheCameraHost() throws Exception {
        connect();
        assertTrue(sdk.openFlyCtrl());
        // The camera prints the bytes in hex, so 0xff shows as ff.
        assertTrue(sdk.sendFlyCtrlData(new byte[]{1, 2, (byte) 0xff}));
        assertEquals("fly 0102ff", camera.expect("fly"));
        assertTrue(sdk.sendFlyCtrlData(new byte[]{4, 5}));
        assertEquals("fly 0405", camera.expect("fly"));
        sdk.closeFlyCtrl();
        assertFalse(sdk.sendFlyCtrlData(new byte[]{6}));
        // expect("") takes the camera's next line of any kind. That line being the snapshot shows
        // the refused fly data never got through.
        sdk.tfSnapshot();
        assertEquals("tf-snapshot", camera.expect(""));
    }

    private static List<File> files(String sub, String suffix) {
        // listFiles returns null for a missing folder, which becomes an empty list; an empty
        // suffix matches every file.
        File[] all = new File(StoragePaths.rootDir + "/DCIM/UFO" + sub).listFiles((d, name) -> name.endsWith(suffix));
        return all == null ? Collections.emptyList() : Arrays.asList(all);
    }

    private static boolean isPng(File f) throws Exception {
        byte[] head = Arrays.copyOf(Files.readAllBytes(f.toPath()), 4);
        // A PNG starts with 0x89 'P' 'N' 'G'; the 1000-byte floor rejects a near-empty image.
        return f.length() > 1000 && Arrays.equals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    private static void assertRecorded(File mp4) throws Exception {
        // Retries until ffprobe can read a video stream from the file, then requires a PNG with
        // the same name beside it.
        idleUntil(() -> {
            try {
                return StandInCamera.ffprobeReadsVideo(mp4);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(isPng(new File(mp4.getPath().replace(".mp4", ".png"))));
    }

    private static double duration(File mp4) throws Exception {
        // ffprobe prints only the container duration in seconds, as a bare number.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", mp4.getPath()).start();
        return Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void snapshotsAndRecordingsOnThePhone() throws Exception {
        // Both folders are emptied so the counts below start at zero.
        for (File f : files(StoragePaths.imageDir, "")) {
            f.delete();
        }
        for (File f : files(StoragePaths.videoDir, "")) {
            f.delete();
        }
        connect();
        // With no video open there is no frame to save, so snapshot and openRecord are refused.
        assertFalse(sdk.snapshot());
        assertFalse(sdk.openRecord());
        openVideo();

        assertTrue(sdk.snapshot());
        idleUntil(() -> files(StoragePaths.imageDir, ".png").size() == 1);
        assertTrue(isPng(files(StoragePaths.imageDir, ".png").get(0)));
        long start = System.nanoTime();
        assertTrue(sdk.openRecord());
        idle(5000);
        sdk.closeRecord();
        double recorded = (System.nanoTime() - start) / 1e9;
        File first = files(StoragePaths.videoDir, ".mp4").get(0);
        assertRecorded(first);
        // it starts at the next key frame (one a second), and lasts as long as the video it recorded
        double seconds = duration(first);
        // Example: after 5.2 s of wall time, the file must last more than 3.7 s and at most 5.2 s.
        assertTrue(seconds + " of " + recorded, seconds > recorded - 1.5 && seconds <= recorded);

        // the camera's side: 0x8F51 snapshot, 0x8F52 record on / off
        camera.type("snapshot");
        idleUntil(() -> files(StoragePaths.imageDir, ".png").size() == 2);
        camera.type("record on");
        // Waiting for the flag first makes the 1.5 s count from the moment recording actually
        // started.
        idleUntil(sdk::isRecordOpened);
        idle(1500);
        camera.type("record off");
        idleUntil(() -> !sdk.isRecordOpened());
        // One recording started from the phone and one started from the camera side.
        assertEquals(2, files(StoragePaths.videoDir, ".mp4").size());
        for (File mp4 : files(StoragePaths.videoDir, ".mp4")) {
            assertRecorded(mp4);
        }
    }

    @Test
    public void filesNewestFirstDeleteAndNames() throws Exception {
        File videos = new File(StoragePaths.rootDir + "/DCIM/UFO" + StoragePaths.videoDir);
        File images = new File(StoragePaths.rootDir + "/DCIM/UFO" + StoragePaths.imageDir);
        for (File dir : new File[]{videos, images}) {
            dir.mkdirs();
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        File[] made = new File[4];
        String[] names = {"a.mp4", "a.png", "b.mp4", "c.mp4"};
        for (int i = 0; i < names.length; i++) {
            made[i] = new File(videos, names[i]);
            assertTrue(made[i].createNewFile());
            // Modified times: a.mp4 +0 s, a.png +1 s, b.mp4 +2 s, c.mp4 +500 s, so newest first is
            // c, b, a.
            made[i].setLastModified(1_000_000_000_000L + (i == 3 ? 500 : i) * 1000L);
        }
        File p1 = new File(images, "p1.png");
        File p2 = new File(images, "p2.png");
        assertTrue(p1.createNewFile() && p2.createNewFile());
        p1.setLastModified(1_000_000_010_000L);
        p2.setLastModified(1_000_000_000_000L);

        // Only .mp4 files are listed, so a.png is left out; p1 is newer than p2 by 10 s.
        assertEquals(Arrays.asList(made[3], made[2], made[0]), sdk.getRecordFiles());
        assertEquals(Arrays.asList(p1, p2), sdk.getPictureFiles());
        assertTrue(sdk.deleteFile(made[0]));
        assertFalse(made[0].exists());
        // Deleting an empty list returns false.
        assertFalse(sdk.deleteFilesArray(Collections.emptyList()));
        assertTrue(sdk.deleteFilesArray(Arrays.asList(made[2], made[3])));
        assertFalse(made[2].exists() || made[3].exists());
        assertEquals(StoragePaths.rootDir + "/DCIM/UFO/download/clip.mp4", sdk.createMediaFileName("clip.mp4"));
    }

    @Test
    public void decodeErrorAsksCameraForKeyFrame() throws Exception {
        connect();
        openVideo();
        // a frame older than the last one cannot be decoded in order
        sdk.onData(96, 1, new byte[]{0, 0, 0, 1, 0x41, 0x11}, 0);
        camera.expect("key frame");
    }
}
