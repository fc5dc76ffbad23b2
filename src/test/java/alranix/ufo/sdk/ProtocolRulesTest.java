/*
 * Checks the byte-level rules the SDK relies on, with each test working on its own input. The
 * packet test rebuilds DataUtil's check byte by hand. The RTP test feeds an RtpFrameAssembler
 * packets built by rtp and join, and records each callback in Frames. The socket test pushes a
 * large buffer through SocketClient to a loopback server. The control test drives UFOSDK.onData
 * with packets of type 100. The last test parses replies built by searchReply. The control test
 * sends a disconnect packet and the socket test restores SocketClient.DEFAULT_HOST, so the shared
 * singleton and static host are left as they were found.
 */
package alranix.ufo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.alranix.cam.ivdriver.LANCamManager;
import com.alranix.cam.ivdriver.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import alranix.ufo.sdk.net.SocketClient;
import alranix.ufo.sdk.utils.DataUtil;
import alranix.ufo.sdk.utils.RtpFrameAssembler;

/** The rules the app and SDK rest on: packets and check byte, RTP reassembly, control packets, the search reply. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @Test
    public void packetsCarryLengthCheckByteAndEnd() {
        // Worked check byte: the bytes between the 0x7e start and the check byte are 0x0f, 0x10,
        // length 4 and the little-endian int 1. They sum to 0x24, and 0x55 - 0x24 = 0x31; 0x0d
        // then ends the packet.
        assertArrayEquals(new byte[]{0x7e, 0x0f, 0x10, 4, 1, 0, 0, 0, 0x31, 0x0d}, DataUtil.packageData((short) 0x0f10, 1));
        // auther2Byte writes each string after a one-byte length. The length byte 8 counts the
        // byte argument 0 plus those seven bytes.
        byte[] login = DataUtil.packageData((short) 0x0f10, (byte) 0, DataUtil.auther2Byte("ab", "xyz"));
        assertArrayEquals(new byte[]{0x7e, 0x0f, 0x10, 8, 0, 2, 'a', 'b', 3, 'x', 'y', 'z'}, Arrays.copyOf(login, 12));
        int sum = 0;
        // Sums everything from the first id byte up to, but not including, the check byte, as Java
        // signed bytes. Truncating to a byte makes the signed and unsigned sums agree.
        for (int i = 1; i < login.length - 2; i++) {
            sum += login[i];
        }
        assertEquals((byte) (0x55 - sum), login[login.length - 2]);
        assertEquals(0x0d, login[login.length - 1]);
        // a reply id with the high bit set still sums as the device does
        assertEquals((byte) 0xae, DataUtil.packageData((short) 0x8f10, 0, 4)[8]);
        // A null password is written as a zero length followed by no bytes.
        assertArrayEquals(new byte[]{2, 'a', 'b', 0}, DataUtil.auther2Byte("ab", null));
        // bytesToShort2 reads big-endian and bytesToShort reads little-endian, both from the given
        // offset.
        assertEquals(0x1234, DataUtil.bytesToShort2(new byte[]{0x12, 0x34}, 0));
        assertEquals(0x3412, DataUtil.bytesToShort(new byte[]{0x12, 0x34}, 0));
    }

    /**
     * Builds a 22-byte header plus payload: marker 0x90, type, big-endian sequence, and fragment
     * flags after the byte 28 only when fragment is not negative. Then come the resolution and the
     * payload length, little-endian in bytes 20 and 21. The tests pass 0x80 for a first fragment,
     * 0 for a middle one and 0x40 for the last.
     */
    private static byte[] rtp(int type, int seq, int fragment, int resolution, int... payload) {
        byte[] p = new byte[22 + payload.length];
        p[0] = (byte) 0x90;
        p[1] = (byte) type;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        if (fragment >= 0) {
            p[12] = 28;
            p[13] = (byte) fragment;
        }
        p[14] = (byte) resolution;
        p[20] = (byte) payload.length;
        p[21] = (byte) (payload.length >> 8);
        for (int i = 0; i < payload.length; i++) {
            p[22 + i] = (byte) payload[i];
        }
        return p;
    }

    /**
     * Concatenates packets so that a single push carries several, as one socket read might.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * Turns each callback into a string so a test can compare the whole sequence in order; lost
     * counts reported gaps.
     */
    private static final class Frames implements RtpFrameAssembler.FrameListener {
        final List<String> got = new ArrayList<>();
        int lost;

        @Override
        public void onData(int type, int seq, byte[] data, int len) {
            // Only the first len bytes count, so the copy trims any spare room at the end of data.
            got.add(type + ":" + seq + ":" + Arrays.toString(Arrays.copyOf(data, len)));
        }

        @Override
        public void didLostVideoData() {
            lost++;
        }

        @Override
        public void onVideoInfoChange(int type, int info) {
            got.add("info " + type + " " + info);
        }
    }

    @Test
    public void assemblerHandlesSplitJoinedFragmentedAndGarbageInput() {
        Frames f = new Frames();
        RtpFrameAssembler parser = new RtpFrameAssembler(f);
        // joined: two packets in one read
        byte[] two = join(rtp(0x60, 1, -1, 1, 0, 0, 0, 1, 0x67), rtp(0x64, 0, -1, 0, 9, 8, 7), new byte[22]);
        // The first video packet reports resolution 1 before its frame. The 0x64 packet comes out
        // as type 100 with sequence 1, the last video sequence rather than its own 0, and raises
        // no resolution event.
        parser.push(two, two.length);
        assertEquals(Arrays.asList("info 1 1", "96:1:[0, 0, 0, 1, 103]", "100:1:[9, 8, 7]"), f.got);
        assertEquals(0, f.lost);

        // split: a header cut in two, then a payload cut in two
        f.got.clear();
        byte[] one = rtp(0x60, 2, -1, 1, 1, 2, 3, 4, 5, 6);
        // 10 bytes end inside the header, and the next 15 end 3 bytes into the 6-byte payload, so
        // nothing may be emitted yet.
        parser.push(Arrays.copyOf(one, 10), 10);
        parser.push(Arrays.copyOfRange(one, 10, 25), 15);
        assertTrue(f.got.isEmpty());
        byte[] rest = join(Arrays.copyOfRange(one, 25, one.length), new byte[22]);
        parser.push(rest, rest.length);
        assertEquals(Arrays.asList("96:2:[1, 2, 3, 4, 5, 6]"), f.got);

        // fragmented: start, middle, end make one frame; a new resolution is reported
        f.got.clear();
        // Payloads 1,2 then 3 then 4,5 join into one frame, reported with the last fragment's
        // sequence 5. Resolution 2 differs from the earlier 1, so an info event comes first.
        byte[] frag = join(rtp(0x60, 3, 0x80, 2, 1, 2), rtp(0x60, 4, 0, 2, 3), rtp(0x60, 5, 0x40, 2, 4, 5), new byte[22]);
        parser.push(frag, frag.length);
        assertEquals(Arrays.asList("info 1 2", "96:5:[1, 2, 3, 4, 5]"), f.got);

        // garbage before a header is skipped; a sequence gap is reported
        f.got.clear();
        // The five leading bytes hold no 0x90 and are skipped. Sequence 9 after 5 leaves 6 to 8
        // missing, which counts as one loss.
        byte[] noisy = join(new byte[]{5, 6, 7, 0x55, 0x66}, rtp(0x60, 9, -1, 2, 42), new byte[22]);
        parser.push(noisy, noisy.length);
        assertEquals(Arrays.asList("96:9:[42]"), f.got);
        assertEquals(1, f.lost);

        // input with no header at all is dropped and parsing goes on afterwards
        f.got.clear();
        // 0x33 never equals the 0x90 marker, so the whole buffer is discarded.
        byte[] junk = new byte[64];
        Arrays.fill(junk, (byte) 0x33);
        parser.push(junk, junk.length);
        byte[] after = join(rtp(0x00, 0, -1, 0, 1, 2), new byte[22]);
        parser.push(after, after.length);
        // The type 0 packet is reported with sequence 9, the last video sequence, not its own 0.
        assertEquals(Arrays.asList("0:9:[1, 2]"), f.got);
    }

    @Test
    public void aSequenceGapBeforeAnyDecoderIsIgnored() {
        // The SDK singleton is the listener here and no video is open. The packet with sequence 7
        // must leave video closed, so the gap is ignored.
        UFOSDK sdk = UFOSDK.shareInstance();
        byte[] p = join(rtp(0x60, 7, -1, 0, 0, 0, 0, 1, 0x41), new byte[22]);
        new RtpFrameAssembler(sdk).push(p, p.length);
        assertFalse(sdk.isVideoOpened());
    }

    @Test
    public void socketClientWritesMoreThanTheSendBufferHolds() throws Exception {
        // DEFAULT_HOST is a shared static, so it is saved here and restored in finally.
        String host = SocketClient.DEFAULT_HOST;
        SocketClient.DEFAULT_HOST = "127.0.0.1";
        // Listens on loopback port 6320 with a backlog of 1; the client is expected to connect
        // there.
        try (ServerSocket server = new ServerSocket(6320, 1, InetAddress.getLoopbackAddress())) {
            CountDownLatch connected = new CountDownLatch(1);
            SocketClient client = new SocketClient(new SocketClient.SocketListener() {
                public void socketDidError(int code) {}
                public void socketDidDisconnected() {}
                public void socketDidConnected() {
                    connected.countDown();
                }
                public void socketDidReadData(byte[] data, int length) {}
                public void socketKeepAlive() {}
            }, 1);
            // The client connects on its own thread; the latch holds the test until
            // socketDidConnected fires.
            new Thread(client).start();
            try (Socket s = server.accept()) {
                assertTrue(connected.await(5, TimeUnit.SECONDS));
                // 16 << 20 is 16,777,216 bytes; setting the last byte to 7 lets the reader prove
                // the tail arrived.
                byte[] big = new byte[16 << 20];
                big[big.length - 1] = 7;
                client.send(big);
                // readFully blocks until every byte arrives; the 10 second timeout makes the test
                // fail instead of hang.
                s.setSoTimeout(10_000);
                byte[] got = new byte[big.length];
                new DataInputStream(s.getInputStream()).readFully(got);
                assertEquals(7, got[got.length - 1]);
            }
        } finally {
            SocketClient.DEFAULT_HOST = host;
        }
    }

    @Test
    public void controlPacketsSetStatesAndShortOnesAreIgnored() {
        UFOSDK sdk = UFOSDK.shareInstance();
        List<Message> events = new ArrayList<>();
        // Message.obtain(msg) makes a copy, so the list keeps its own what and arg1.
        sdk.setSDKStateEventCallback(msg -> events.add(Message.obtain(msg)));
        try {
            // A 2-byte packet and one cut to 9 of its 10 bytes must both be dropped without
            // changing state.
            sdk.onData(100, 0, new byte[]{0x7e, (byte) 0x8f}, 0);
            sdk.onData(100, 0, Arrays.copyOf(DataUtil.packageData((short) 0x8f10, 0, 4), 9), 0);
            assertFalse(sdk.isConnected());
            sdk.onData(100, 0, DataUtil.packageData((short) 0x8f10, 0, 4), 0);
            assertTrue(sdk.isConnected());
            sdk.onData(100, 0, DataUtil.packageData((short) 0x8f12, 0, 2), 0);
            assertTrue(sdk.isAudioOpened());
            sdk.onData(100, 0, DataUtil.packageData((short) 0x8f12, 0, 0), 0);
            assertFalse(sdk.isAudioOpened());

            // A 6-byte cut of the 0x8f19 packet is dropped, so only the full one yields an event.
            sdk.onData(100, 0, Arrays.copyOf(DataUtil.packageData((short) 0x8f19, 0, 1), 6), 0);
            sdk.onData(100, 0, DataUtil.packageData((short) 0x8f19, 0, 1), 0);
            // Gives the callback 10 ms to run before counting events.
            StandInCamera.idle(10);
            assertEquals(1, events.size());
            assertEquals((short) 0x8f19, events.get(0).what);
            assertEquals(1, events.get(0).arg1);
        } finally {
            // Sends the disconnected state so the shared singleton leaves this test unconnected
            // even when an assert fails.
            sdk.onData(100, 0, DataUtil.packageData((short) 0x8f10, 0, 0), 0);
            sdk.setSDKStateEventCallback(null);
        }
        assertFalse(sdk.isConnected());
    }

    /**
     * Layout: 0x7e, bytes 0x8f 0x16, two more bytes, a uid after its length byte, the alias 4
     * 'Rear', two zero bytes and the IPv4 127.0.0.1. Then come 25 zero bytes, port 0x18b0 = 6320
     * big-endian and a sub uid 3 'SUB', with zeros padding to padTo. Unpadded it is 52 bytes.
     */
    private static byte[] searchReply(int uidLength, String uid, int padTo) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(new byte[]{0x7e, (byte) 0x8f, 0x16, 0, 1}, 0, 5);
        r.write(uidLength);
        // Always writes the whole uid, whatever uidLength says, so the tests can give a length
        // byte that disagrees with it.
        r.write(uid.getBytes(), 0, uid.length());
        r.write(new byte[]{4, 'R', 'e', 'a', 'r', 0, 0, 127, 0, 0, 1}, 0, 11);
        r.write(new byte[25], 0, 25);
        r.write(new byte[]{0x18, (byte) 0xb0}, 0, 2);
        r.write(new byte[]{3, 'S', 'U', 'B'}, 0, 4);
        while (r.size() < padTo) {
            r.write(0);
        }
        return r.toByteArray();
    }

    @Test
    public void searchReplyParsing() {
        byte[] good = searchReply(4, "CAM1", 0);
        LANCamManager.LANCAM cam = LANCamManager.parse2LANCam(good, good.length);
        assertEquals("CAM1", cam.uid);
        assertEquals("Rear", cam.alias);
        assertEquals("127.0.0.1", cam.host);
        assertEquals(6320, cam.port);
        // past 86 bytes the sub uid replaces the uid
        byte[] longer = searchReply(4, "CAM1", 90);
        assertEquals("SUB", LANCamManager.parse2LANCam(longer, longer.length).uid);

        // At 40 of 52 bytes the port and sub uid are cut off, and 5 bytes end before the uid
        // length; both must give null.
        assertNull(LANCamManager.parse2LANCam(good, 40));
        assertNull(LANCamManager.parse2LANCam(good, 5));
        // A uid length byte of 0x80 is -128 as a Java byte, and 60 runs past the 52 bytes; both
        // must give null.
        byte[] negative = searchReply(0x80, "CAM1", 0);
        assertNull(LANCamManager.parse2LANCam(negative, negative.length));
        byte[] tooLong = searchReply(60, "CAM1", 0);
        assertNull(LANCamManager.parse2LANCam(tooLong, tooLong.length));
    }
}
