package com.sellelor.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class WaveGenerator {
    private final FFTEngine engine;
    private long currentSample = 0;

    private AudioTrack track;

    /**
     * 256 samples are generated and written per loop pass.
     */
    private short[] shorts = new short[256];

    /**
     * Each output thread quits once this counter differs from the value it took, so stop() or a
     * newer start() ends older threads.
     */
    private volatile int iteration = 0;

    /** Create a new WaveGenerator; call start() to begin output. */
    public WaveGenerator(FFTEngine engine)
    {
        Log.i("WaveGenerator", "Created WaveGenerator java object");
        this.engine = engine;
    }

    private void startNewThread() {
        // Taken here, under start()'s lock, so a stop() that follows is seen even before the
        // thread runs.
        final int myIteration = ++iteration;
        new Thread(new Runnable() {
            public void run() {
                Log.i("WaveGenerator", "Inside WaveGenerator thread");
                try {
                    // Under the same lock as stop() and initTrack().
                    synchronized (WaveGenerator.this) {
                        if (track != null) {
                            track.pause();
                            track.flush();
                            track.stop();
                            track.release();
                            track = null;
                        }
                    }

                    // Run until writing fails or the iteration changes (stop() or a newer thread)
                    while (iteration == myIteration && processOutputBuffer())
                        ; // empty loop
                    Log.i("WaveGenerator", "Quitting WaveGenerator");
                } catch (InterruptedException e) {
                    Log.i("WaveGenerator", "Interrupted; shutting down output thread");
                }
                Log.i("WaveGenerator", "Shutting down output thread (WaveGenerator) #" + myIteration);
            }
        }, "WaveGenerator for " + engine + " (#" + iteration).start();
    }

    private synchronized void initTrack() {
        if (track == null) {
            int minSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    44100, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minSize,
                    AudioTrack.MODE_STREAM);

            track.play();
        }
    }

    /**
     *
     * @return true if more data was written, false if we should shut down
     * @throws InterruptedException if sleep is interrupted because we should shut down
     */
    private boolean processOutputBuffer() throws InterruptedException {
        boolean gotOutput = engine.getNextOutputBuffer(shorts, currentSample);
        // The track is created lazily on the output thread after the first request for samples.
        initTrack();
        // Kept here, as stop() on another thread may clear the field before the write.
        AudioTrack track = this.track;
        boolean hasTrack = track != null;

        if (!gotOutput || !hasTrack) {
            // When there is nothing to write, this sleeps 50 ms and keeps the loop going instead
            // of exiting.
            Thread.sleep(50);
            return true;
        }

        // currentSample only advances by the samples actually written, so the next request
        // continues from there.
        int shortsWritten = track.write(shorts, 0, shorts.length);
        if (shortsWritten > 0) {
            currentSample += shortsWritten;
        } else {
            Log.i("WaveGenerator", "Could not write: " + shortsWritten);
            return false;
        }
        return true;
    }

    public synchronized void stop() {
        // Incrementing first tells the running thread to leave its loop.
        iteration++;
        if (track != null) {
            try {
                track.pause();
                track.flush();
                track.stop();
                track.release();
                track = null;
            } catch(Exception e) {
                Log.e("WaveGenerator", "Error in stop()", e);
            }
        }
    }

    public synchronized void start() {
        // A fresh thread is started on every call; the counter makes any older thread exit.
        startNewThread();

        if (track != null) {
            try {
                track.play();
            } catch(Exception e) {
                Log.e("WaveGenerator", "Error in start()", e);
            }
        }
    }
}
