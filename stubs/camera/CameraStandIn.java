/*
 * Stand-in for the rear Wi-Fi camera, a device that cannot be had here. It plays the camera on
 * 127.0.0.1 only, following the wire format that the SDK reads and writes:
 * - UDP 8899 answers the LAN search (0x0f1e) with uid, alias, host 127.0.0.1 and port 6320;
 * - TCP 6320 checks the login, keeps talking (keep-alive every second), streams a moving test
 *   pattern (H.264 baseline, or MJPEG with --mjpeg, encoded by ffmpeg) and a 440 Hz tone in IMA
 *   ADPCM, each 160-byte chunk coded on its own from predictor 0 and step index 0, high nibble
 *   first, behind the 22-byte RTP headers; it prints every other command that it gets;
 * - UDP 8898 prints each fly-control datagram.
 * Lines on standard input are sent to the phone: "trigger on", "trigger off", "radar L R" (tenths
 * of a metre), "snapshot", "record on", "record off".
 * Run: java stubs/camera/CameraStandIn.java [--mjpeg] [--user NAME] [--password PWD]
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CameraStandIn {
    static final InetAddress HOST = InetAddress.getLoopbackAddress();
    static final int SEARCH_PORT = 8899, FLY_PORT = 8898, TCP_PORT = 6320;
    static final int FPS = 15, FRAGMENT = 1400, AUDIO_CHUNK = 160;
    static final int TYPE_CONTROL = 0x64, TYPE_H264 = 0x60, TYPE_MJPEG = 0x65, TYPE_AUDIO = 0x00;

    static String user = "demo_user";
    static String password = "YOUR_CAM_PASSWORD";
    static boolean mjpeg;
    static final List<byte[]> frames = new ArrayList<>();
    static final List<Integer> keyFrames = new ArrayList<>();
    static byte[] audio;
    static volatile Link link;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mjpeg")) mjpeg = true;
            else if (args[i].equals("--user")) user = args[++i];
            else if (args[i].equals("--password")) password = args[++i];
        }
        encodeMedia();
        DatagramSocket search = new DatagramSocket(new InetSocketAddress(HOST, SEARCH_PORT));
        DatagramSocket fly = new DatagramSocket(new InetSocketAddress(HOST, FLY_PORT));
        ServerSocket server = new ServerSocket(TCP_PORT, 4, HOST);
        daemon(() -> answerSearch(search));
        daemon(() -> printFlyControl(fly));
        daemon(() -> acceptLinks(server));
        System.out.println("camera ready on " + HOST.getHostAddress() + " user " + user + (mjpeg ? " mjpeg" : " h264"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            typed(line.trim().split("\\s+"));
        }
        // Without standard input (started in the background) it keeps serving.
        Thread.currentThread().join();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // ---- media, encoded once: video by ffmpeg from Debian, audio by toneChunks ----

    static byte[] ffmpeg(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-f", "lavfi"));
        cmd.addAll(Arrays.asList(args));
        cmd.add("-");
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0 || out.length == 0) throw new IOException("ffmpeg failed: " + cmd);
        return out;
    }

    static void encodeMedia() throws Exception {
        String pattern = "testsrc=size=320x240:rate=" + FPS;
        if (mjpeg) {
            byte[] all = ffmpeg("-i", pattern, "-t", "4", "-c:v", "mjpeg", "-q:v", "5", "-f", "mjpeg");
            int start = 0;
            for (int i = 1; i + 2 < all.length; i++) {
                if ((all[i] & 0xff) == 0xff && (all[i + 1] & 0xff) == 0xd8 && (all[i + 2] & 0xff) == 0xff) {
                    frames.add(Arrays.copyOfRange(all, start, i));
                    start = i;
                }
            }
            frames.add(Arrays.copyOfRange(all, start, all.length));
            for (int i = 0; i < frames.size(); i++) keyFrames.add(i);
        } else {
            byte[] all = ffmpeg("-i", pattern, "-t", "4", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-profile:v", "baseline",
                    "-g", String.valueOf(FPS), "-bsf:v", "dump_extra=freq=keyframe", "-f", "h264");
            splitAccessUnits(all);
        }
        audio = toneChunks(60);
    }

    static final int[] STEPS = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };
    static final int[] INDEX_STEPS = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** A 440 Hz tone at 1/8 of full scale, 8 kHz, in IMA ADPCM; every chunk starts from predictor 0 and step index 0. */
    static byte[] toneChunks(int seconds) {
        byte[] out = new byte[seconds * 4000];
        int predictor = 0, index = 0;
        for (int n = 0; n < out.length * 2; n++) {
            if (n % (AUDIO_CHUNK * 2) == 0) {
                predictor = 0;
                index = 0;
            }
            int diff = (int) Math.round(4096 * Math.sin(2 * Math.PI * 440 * n / 8000)) - predictor;
            int step = STEPS[index], nibble = diff < 0 ? 8 : 0, delta = step >> 3;
            diff = Math.abs(diff);
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    nibble |= bit;
                    diff -= step;
                    delta += step;
                }
            }
            predictor = Math.max(-32768, Math.min(32767, predictor + ((nibble & 8) != 0 ? -delta : delta)));
            index = Math.max(0, Math.min(88, index + INDEX_STEPS[nibble & 7]));
            out[n / 2] |= n % 2 == 0 ? nibble << 4 : nibble;
        }
        return out;
    }

    /** One frame per access unit, each NAL behind a 4-byte start code; 0x41 P frames stay as they are. */
    static void splitAccessUnits(byte[] s) {
        List<int[]> nals = new ArrayList<>();
        int i = 0, begin = -1;
        while (i + 3 <= s.length) {
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) {
                if (begin >= 0) nals.add(new int[]{begin, trimZeros(s, begin, i)});
                begin = i + 3;
                i += 3;
            } else {
                i++;
            }
        }
        if (begin >= 0) nals.add(new int[]{begin, s.length});
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        boolean hasSlice = false, key = false;
        for (int[] n : nals) {
            int type = s[n[0]] & 0x1f;
            boolean slice = type == 1 || type == 5;
            if (hasSlice && (type == 7 || type == 6 || type == 9 || slice)) {
                addFrame(au.toByteArray(), key);
                au.reset();
                hasSlice = false;
                key = false;
            }
            if (type == 9) continue;
            au.write(new byte[]{0, 0, 0, 1}, 0, 4);
            au.write(s, n[0], n[1] - n[0]);
            hasSlice |= slice;
            key |= type == 5;
        }
        if (au.size() > 0) addFrame(au.toByteArray(), key);
    }

    static int trimZeros(byte[] s, int from, int to) {
        while (to > from && s[to - 1] == 0) to--;
        return to;
    }

    static void addFrame(byte[] frame, boolean key) {
        if (key) keyFrames.add(frames.size());
        frames.add(frame);
    }

    // ---- packets ----

    /** 7E, command (high byte first), length, body, check = 0x55 minus the sum of bytes 1.., 0D. */
    static byte[] packet(int cmd, byte... body) {
        byte[] p = new byte[body.length + 6];
        p[0] = 0x7e;
        p[1] = (byte) (cmd >> 8);
        p[2] = (byte) cmd;
        p[3] = (byte) body.length;
        System.arraycopy(body, 0, p, 4, body.length);
        int sum = 0;
        for (int i = 1; i < p.length - 2; i++) sum += p[i];
        p[p.length - 2] = (byte) (0x55 - sum);
        p[p.length - 1] = 0x0d;
        return p;
    }

    static byte[] state(int cmd, int state) {
        return packet(cmd, (byte) 0, (byte) state, (byte) 0, (byte) 0);
    }

    /** The 22-byte header: 0x90, type, sequence, SSRC 0 at 8, fragment marks at 12-13, resolution at 14, length at 20. */
    static byte[] rtp(int type, int seq, int fragment, byte[] data, int off, int len) {
        byte[] p = new byte[22 + len];
        p[0] = (byte) 0x90;
        p[1] = (byte) type;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        if (fragment >= 0) {
            p[12] = 28;
            p[13] = (byte) fragment;
        }
        p[14] = 1; // resolution index 1: 320x240
        p[20] = (byte) len;
        p[21] = (byte) (len >> 8);
        System.arraycopy(data, off, p, 22, len);
        return p;
    }

    static String hex(byte[] d, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(String.format("%02x", d[i] & 0xff));
        return sb.toString();
    }

    // ---- UDP ----

    static void answerSearch(DatagramSocket socket) {
        byte[] buf = new byte[256];
        while (true) {
            try {
                DatagramPacket req = new DatagramPacket(buf, buf.length);
                socket.receive(req);
                if (req.getLength() < 3 || buf[0] != 0x7e || buf[1] != 0x0f || buf[2] != 0x1e) continue;
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(new byte[]{0x7e, (byte) 0x8f, 0x16, 0, 0x01}, 0, 5);
                for (String field : new String[]{"CAM-0001", "RearCam", "", ""}) {
                    byte[] b = field.getBytes(StandardCharsets.US_ASCII);
                    r.write(b.length);
                    r.write(b, 0, b.length);
                }
                r.write(HOST.getAddress(), 0, 4);
                r.write(new byte[25], 0, 25);
                r.write(TCP_PORT >> 8);
                r.write(TCP_PORT & 0xff);
                byte[] reply = r.toByteArray();
                socket.send(new DatagramPacket(reply, reply.length, req.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    static void printFlyControl(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                System.out.println("fly " + hex(buf, 0, p.getLength()));
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- TCP ----

    static void acceptLinks(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                Link l = new Link(s);
                link = l;
                daemon(l::read);
            } catch (IOException e) {
                return;
            }
        }
    }

    static void typed(String[] w) {
        Link l = link;
        if (l == null || !l.loggedIn) {
            System.out.println("no phone logged in");
            return;
        }
        switch (w[0]) {
            case "trigger": l.send(TYPE_CONTROL, state(0x8f19, w[1].equals("on") ? 1 : 0)); break;
            case "radar": l.send(TYPE_CONTROL, packet(0x8f40, (byte) 0, (byte) 0, (byte) Integer.parseInt(w[1]), (byte) Integer.parseInt(w[2]), (byte) 0)); break;
            case "snapshot": l.send(TYPE_CONTROL, state(0x8f51, 1)); break;
            case "record": l.send(TYPE_CONTROL, state(0x8f52, w[1].equals("on") ? 1 : 0)); break;
            default: System.out.println("unknown line: " + String.join(" ", w)); return;
        }
        System.out.println("sent " + String.join(" ", w));
    }

    static final class Link {
        final Socket socket;
        final OutputStream out;
        final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
        volatile boolean loggedIn, video, sound, keyFrameNext;
        int seq, frame, audioPos;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            timer.scheduleAtFixedRate(() -> send(TYPE_CONTROL, state(0x0f17, 0)), 1, 1, TimeUnit.SECONDS);
            timer.scheduleAtFixedRate(this::nextFrame, 0, 1000 / FPS, TimeUnit.MILLISECONDS);
            timer.scheduleAtFixedRate(this::nextAudio, 0, AUDIO_CHUNK * 2 * 1000 / 8000, TimeUnit.MILLISECONDS);
        }

        synchronized void send(int type, byte[] data) {
            sendRaw(rtp(type, 0, -1, data, 0, data.length));
        }

        synchronized void sendRaw(byte[] p) {
            try {
                out.write(p);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (!timer.isShutdown()) {
                timer.shutdownNow();
                System.out.println("link closed");
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void nextFrame() {
            if (!video) return;
            if (keyFrameNext) {
                keyFrameNext = false;
                for (int k : keyFrames) {
                    if (k >= frame) {
                        frame = k;
                        break;
                    }
                }
                if (!keyFrames.contains(frame)) frame = keyFrames.get(0);
            }
            byte[] f = frames.get(frame);
            frame = (frame + 1) % frames.size();
            int type = mjpeg ? TYPE_MJPEG : TYPE_H264;
            synchronized (this) {
                if (f.length <= FRAGMENT) {
                    sendRaw(rtp(type, ++seq & 0xffff, -1, f, 0, f.length));
                    return;
                }
                for (int off = 0; off < f.length; off += FRAGMENT) {
                    int len = Math.min(FRAGMENT, f.length - off);
                    int mark = off == 0 ? 0x80 : off + len == f.length ? 0x40 : 0x00;
                    sendRaw(rtp(type, ++seq & 0xffff, mark, f, off, len));
                }
            }
        }

        void nextAudio() {
            if (!sound) return;
            if (audioPos + AUDIO_CHUNK > audio.length) audioPos = 0;
            sendRaw(rtp(TYPE_AUDIO, 0, -1, audio, audioPos, AUDIO_CHUNK));
            audioPos += AUDIO_CHUNK;
        }

        void read() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    if (in.readUnsignedByte() != 0x7e) continue;
                    int cmd = in.readUnsignedShort();
                    int len = in.readUnsignedByte();
                    byte[] body = new byte[len];
                    in.readFully(body);
                    in.readFully(new byte[2]);
                    handle(cmd, body);
                }
            } catch (IOException e) {
                close();
            }
        }

        String text(byte[] body) {
            return new String(body, 1, body.length - 1, StandardCharsets.UTF_8);
        }

        void handle(int cmd, byte[] body) {
            int opt = body.length > 0 ? body[0] : 0;
            if (cmd == 0x0f10) {
                if (body.length > 1 && opt == 0) {
                    int ul = body[1] & 0xff;
                    String u = new String(body, 2, ul, StandardCharsets.UTF_8);
                    String p = new String(body, 3 + ul, body[2 + ul] & 0xff, StandardCharsets.UTF_8);
                    loggedIn = u.equals(user) && p.equals(password);
                    System.out.println("login " + u + (loggedIn ? " accepted" : " refused"));
                    send(TYPE_CONTROL, state(0x8f10, loggedIn ? 4 : -1));
                } else {
                    System.out.println("disconnect");
                    send(TYPE_CONTROL, state(0x8f10, 0));
                }
                if (!loggedIn || opt != 0) close();
                return;
            }
            if (!loggedIn) return;
            switch (cmd) {
                case 0x0f11:
                    video = opt == 0;
                    keyFrameNext = true;
                    System.out.println("video " + (video ? "open" : "closed"));
                    send(TYPE_CONTROL, state(0x8f11, video ? 2 : 0));
                    break;
                case 0x0f12:
                    sound = opt == 0;
                    System.out.println("audio " + (sound ? "open" : "closed"));
                    send(TYPE_CONTROL, state(0x8f12, sound ? 2 : 0));
                    break;
                case 0x0f17: break;
                case 0x0f41: keyFrameNext = true; System.out.println("key frame"); break;
                case 0x0f22: System.out.println("flip " + opt); break;
                case 0x0f23: System.out.println("mirror " + opt); break;
                case 0x0f14: System.out.println("tf-record " + opt); break;
                case 0x0f15: System.out.println("tf-snapshot"); break;
                case 0x0f30: System.out.println("ssid " + text(body)); break;
                case 0x0f26: System.out.println("wifi-password " + text(body)); break;
                default: System.out.println(String.format("command 0x%04x %s", cmd, hex(body, 0, body.length)));
            }
        }
    }
}
