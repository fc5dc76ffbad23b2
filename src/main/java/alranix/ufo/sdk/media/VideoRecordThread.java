/*
 * run() opens a native recording at the path built in the constructor, then passes each queued
 * frame to VideoDecRec.record, polling every 20 ms until stopRecording. Frames still queued at
 * that point are discarded before closeRecord.
 */
package alranix.ufo.sdk.media;

import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;
import alranix.ufo.sdk.utils.StoragePaths;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes queued frames to a new .mp4 file; enqueue() accepts frames from construction until
 * stopRecording().
 */
public class VideoRecordThread extends Thread {
    private LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
    private volatile boolean recording = true;
    private int recordType;
    private String filePath;
    private String basePath;
    private int width;
    private int height;
    private boolean hasKeyFrame;

    public VideoRecordThread (String path, int type, int width, int height) {
        this.recordType = type;
        this.basePath = path;
        this.width = width;
        this.height = height;
        filePath = StoragePaths.createFilePath(basePath,
                StoragePaths.videoDir, ".mp4");
        // Type 0 records every frame; any other type drops 0x41 frames until the first other frame
        // arrives.
        if (recordType == 0) {
            hasKeyFrame = true;
        }
    }

    public void stopRecording () {
        recording = false;
    }

    public void enqueue (byte[] frame) {
        // Checked first, so frames offered after stopRecording never reach the queue that run()
        // clears and sets to null.
        if (recording) {
            if (!hasKeyFrame) {
                if (frame[4] == 0x41) {
                    return;
                }

                hasKeyFrame = true;
            }

            queue.offer(frame);
        }
    }

    public String getSnapshotPath () {
        // Swaps every ".mp4" in the path, so "clip.mp4" becomes "clip.png" in the same directory
        // as the video.
        return filePath.replace(".mp4", ".png");
    }

    @Override
    public void run() {
        Log.e ("SDK_LOG_TAG: ","start recording" + this.width+this.height);

        VideoDecRec.openRecord(filePath, recordType, width, height);

        while (recording) {
            try {
                byte[] frame = queue.poll(20, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    VideoDecRec.record(frame, frame.length);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        queue.clear();
        queue = null;

        VideoDecRec.closeRecord ();
        Log.e ("SDK_LOG_TAG: ","end recording");
    }
}
