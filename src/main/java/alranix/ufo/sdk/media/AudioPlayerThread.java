/*
 * Plays queued audio packets: callers hand encoded blocks to enqueue from any thread, and run()
 * decodes each one through AdpcmCodec into 16-bit mono PCM at 8000 Hz and streams it to an
 * AudioTrack. initTrack must succeed before start(), because run() uses the track without a check.
 * stopPlayback ends the loop, after which pending packets are discarded and the track is released.
 */
package alranix.ufo.sdk.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import alranix.ufo.sdk.codec.AdpcmCodec;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayerThread extends Thread {
    /**
     * Unbounded, so the offer in enqueue never rejects a packet.
     */
    private LinkedBlockingQueue<byte []> queue = new LinkedBlockingQueue<byte[]>();
    private AudioTrack track;
    private byte[] pcmBuffer = new byte [640];
    // Set from the start, so a stopPlayback before run() begins is kept.
    private volatile boolean playing = true;

    public void enqueue (final byte[] data) {
        queue.offer(data);

    }

    public boolean initTrack () {
        boolean ret = true;
        try {
            int minBufSize = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    public void stopPlayback () {
        playing = false;
    }

    @Override
    public void run() {
        track.play();

        while (playing) {
            try {
                // The 20 ms timeout lets the loop notice stopPlayback within about that time even
                // when no packets arrive.
                byte[] data = queue.poll (20, TimeUnit.MILLISECONDS);
                if (data != null) {
                    // Four output bytes per input byte: a 160-byte packet decodes into 640 bytes,
                    // the size of the initial buffer.
                    pcmBuffer = new byte[data.length * 4];

                    AdpcmCodec.decode (data, data.length, pcmBuffer);
                    track.write (pcmBuffer, 0, pcmBuffer.length);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        queue.clear();

        track.stop ();
        track.release ();
        track = null;
    }
}
