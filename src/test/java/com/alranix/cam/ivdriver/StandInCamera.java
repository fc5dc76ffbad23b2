/*
 * Runs the camera program as a child JVM on the loopback address and turns its printed lines into
 * waits that tests can block on. A daemon thread copies every output line, with standard error
 * merged in, into a queue. expect drains that queue while running the main looper, so each line is
 * consumed once and lines before the match are lost. type feeds a line to the program's standard
 * input, which turns it into packets for the phone. idleUntil and idle advance the looper and real
 * time together, since the other process runs on the real clock.
 */
package com.alranix.cam.ivdriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Runs stubs/camera/CameraStandIn.java as a process on 127.0.0.1 and reads what it prints. */
public final class StandInCamera implements AutoCloseable {
    private final Process process;
    private final Writer stdin;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public StandInCamera(String... args) throws IOException {
        // The test JVM's own java binary runs the source file directly; the path is relative, so
        // tests must run from the project root.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/camera/CameraStandIn.java"));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Kills the process if the test JVM exits without close being called.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("camera: " + line);
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The program prints its ready line only after binding its sockets, so the constructor
        // returns once the camera can be searched for; if binding fails, this wait times out.
        expect("camera ready");
    }

    /** Waits, running the main looper, for the next printed line that starts with prefix. */
    public String expect(String prefix) {
        // A one-element array lets the lambda hand back the matched line.
        String[] found = new String[1];
        idleUntil(() -> {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.startsWith(prefix)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public void type(String line) throws IOException {
        stdin.write(line + "\n");
        stdin.flush();
    }

    @Override
    public void close() throws InterruptedException {
        // Waits for the exit so the fixed ports are free when close returns.
        process.destroy();
        process.waitFor();
    }

    /** Runs the main looper in real time until the condition holds; fails after 30 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(20);
        }
    }

    public static void idle(long ms) {
        // idleFor moves Robolectric's clock and runs due tasks; the sleep lets the same time pass
        // for the camera process and background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean ffprobeReadsVideo(File mp4) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_frames,nb_read_frames", "-of", "csv=p=0", mp4.getPath()).start();
        // every frame the file holds is read, and there is at least one
        String[] n = new String(p.getInputStream().readAllBytes()).trim().split(",");
        // Output such as "60,60" passes; "60,59", "0,0", a nonzero exit or a missing field fails.
        return p.waitFor() == 0 && n.length == 2 && n[0].matches("[1-9]\\d*") && n[0].equals(n[1]);
    }
}
