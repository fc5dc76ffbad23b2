/*
 * Decodes a stream of video frames into a bitmap on its own thread and hands each result to a
 * VideoDecodeListener. pushFrame is the producer side. When codecType is 1 it rejects out-of-order
 * sequence numbers and requires a 00 00 00 01 prefix. It also filters frames on the byte after
 * that prefix (0x41 or not), both before the first other frame and while catching up after a
 * backlog. Other codec types queue every frame. run() drains the queue at most once per 25 ms,
 * reuses the last good frame on trouble and raises onDecodeError after repeated failures.
 */
package alranix.ufo.sdk.media;

import android.graphics.Bitmap;
import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;

import java.util.concurrent.LinkedBlockingQueue;

public class VideoDecodeThread extends Thread {
    public interface  VideoDecodeListener {
        public void onDecodeError ();
        public void onDecoded (final Bitmap bmp);
    }
    private LinkedBlockingQueue<byte []> frameQueue = null;
    private int codecType;
    private int width;
    private int height;
    private int outputMode;
    // Set from the start, so a stopDecoding before run() begins is kept.
    private volatile boolean running = true;
    private VideoDecodeListener listener;
    private boolean skipping = false;
    private boolean keyFrameSeen = false;
    private boolean repeatLastFrame = false;
    /**
     * Created only when outputMode is 1; every decode refills this same object before onDecoded,
     * so a listener must draw or copy it before the next frame.
     */
    private Bitmap bitmap;
    /**
     * Starts at 0, so the first frame needs a non-negative sequence.
     */
    private int lastSequence;
    public VideoDecodeThread(int codecType, int outputMode, int width, int height) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
        this.outputMode = outputMode;
        frameQueue = new LinkedBlockingQueue<byte []>();
        if (this.outputMode == 1) {
            this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        }
    }

    private void enqueue (final byte[] buf) {
        frameQueue.offer(buf);
    }

    private void handleNal (byte[] nal) {
        // A frame needs at least five bytes, since queueFrame also reads index 4.
        if (nal[0] == 0 && nal[1] == 0 && nal[2] == 0 && nal[3] == 1) {
            queueFrame (nal);
        } else {
            Log.e ("SDK_LOG_TAG: "," VIDEO ERROR not 0001 start");
        }

    }

    private void queueFrame (byte[] nal) {
        if (!repeatLastFrame) {
            if (!keyFrameSeen) {
                // drop 0x41 frames until another frame type has arrived
                if (nal[4] != 0x41) {
                    keyFrameSeen = true;
                } else {
                    return;
                }
            }
        }
        // A backlog of 31 frames is thrown away at once; skipping then drops 0x41 frames until
        // some other frame arrives, which is queued and ends the skip.
        if (frameQueue.size() > 30) {
            skipping = true;
            frameQueue.clear();
        }
        if (skipping) {
            if (nal[4] != 0x41) {
                skipping = false;
                frameQueue.offer(nal);
            }
        } else {
            frameQueue.offer(nal);
        }

    }

    private boolean isH264 () {
        return codecType == 1;
    }

    private boolean decodeFrame (final byte[] nal) {
        boolean ret = false;

        int res = VideoDecRec.decodeToBitmap(nal, nal.length, this.bitmap);

        if (res > 0) {
            listener.onDecoded (bitmap);
            ret = true;
        }

        return ret;
    }

    public void stopDecoding () {
        running = false;
    }

    public void pushFrame (int sequence,final byte[] data) {
        if (isH264()) {
            // E.g. after 10 and 11, a frame numbered 3 is dropped with an error but becomes the
            // baseline, so 4 is accepted next. The listener is used without a null check, so
            // setListener must come first.
            if (sequence < lastSequence) {
                this.listener.onDecodeError();
                lastSequence = sequence;
                Log.e ("SDK_LOG_TAG: ", " sequence : "+sequence +" mSequence" +lastSequence);
            } else {
                lastSequence = sequence;
                handleNal (data);
            }
        } else {
            enqueue (data);
        }
    }

    public void setListener (VideoDecodeListener l) {
        this.listener = l;
    }
    public void enableFrames () {
        keyFrameSeen = true;
    }
    @Override
    public void run() {

        Log.e ("SDK_LOG_TAG: "," start decoding");

        VideoDecRec.openDecoder(codecType, outputMode, width, height);

        int decodeErr = 0;
        int count = 0;//counter of consecutive 0x41 frames
        int idleCount = 0;//counter of empty polls
        // The error branch below is taken from the 60th consecutive 0x41 frame until a non-0x41
        // frame resets count; each such frame is not decoded and the last good frame is shown
        // again.
        int retryCnt = 59;
        byte[] lastNal = null;
        final float fps = 40;
        while (running) {
            final long start = System.currentTimeMillis();
            final byte[] nal = frameQueue.poll();
            if (this.isH264()) {
                if (nal != null) {
                    if (nal[4] != 0x41) {
                        count = 0;
                    } else {
                        ++count;
                    }
                    if (count > retryCnt) {
                        this.listener.onDecodeError();
                        if (lastNal != null) {
                            decodeFrame(lastNal);
                        }
                        idleCount = 0;
                    }else {
                        if (decodeFrame(nal)) {
                            lastNal = nal;
                            idleCount = 0;
                            decodeErr = 0;
                        } else {
                            if (lastNal != null) {
                                decodeFrame(lastNal);
                                ++decodeErr;
                                // Counts consecutive failed decodes that had a fallback frame; the
                                // sixth triggers onDecodeError and restarts the count.
                                if (decodeErr > 5) {
                                    this.listener.onDecodeError();
                                    decodeErr = 0;
                                    idleCount = 0;
                                }
                            }
                            idleCount = 0;
                        }
                    }
                } else {
                    ++idleCount;
                    // Three empty polls in a row, about 75 ms at the pacing below.
                    if (idleCount > 2) {
                        if (repeatLastFrame && lastNal != null) {
                            decodeFrame(lastNal);
                        }
                        idleCount = 0;
                    }
                }
            } else if (nal != null) {
                decodeFrame (nal);
            }
            //40 fps
            final long delay = (long) ((1 / fps) * 1000) - (System.currentTimeMillis() - start);
            if (delay > 0) {
                try {
                    Thread.sleep (delay, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs on the same thread that opened the decoder, once stopDecoding has ended the loop;
        // frames still queued are dropped.
        VideoDecRec.closeDecoder();

        frameQueue.clear();
        frameQueue = null;
        Log.e ("SDK_LOG_TAG: "," stop decoding");
    }

}
