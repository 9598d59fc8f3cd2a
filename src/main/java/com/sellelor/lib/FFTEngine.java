package com.sellelor.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

import java.io.File;

/** Singleton wrapper around the native audio engine, plus JTransforms FFT helpers.
 * **/
public class FFTEngine {
    private long jniPtr;
    private long demodulatorPtr;

    private ShowController showController;
    private final AssetManager assetManager;
    /**
     * One instance per process, because the constructor loads the native libraries and sets up the
     * native engine once.
     */
    private static FFTEngine instance = null; // singleton pattern

    private FloatFFT_1D fft65536 = new FloatFFT_1D(65536);
    private FloatFFT_1D fft4096 = new FloatFFT_1D(4096);
    /**
     * Full complex output needs two floats per sample, so each buffer is twice its FFT size (65536
     * gives 131072).
     */
    private float[] result65536 = new float[131072];  // buffer to avoid realloc
    private float[] result4096 = new float[8192];  // buffer to avoid realloc
    private WaveGenerator toneGenerator;

    public static FFTEngine getInstance(Context context) {
        // Scores are kept in "wcl" under the app's private files directory.
        return getInstance(context.getFilesDir() + "/wcl", context);
    }

    public static synchronized FFTEngine getInstance(String scoresFolder, Context context) {
        // Later calls return the first instance even if they pass a different scores folder.
        if (instance == null) instance = new FFTEngine(scoresFolder, context);
        return instance;
    }

    private FFTEngine(String scoresFolder, Context context) {
        showController = new MyShowController();

        try {
            if (new File(scoresFolder).mkdirs()) {
                Log.i("FFTEngine", "Created scores folder at " + scoresFolder);
            }
        } catch(Exception e) {
            Log.e("FFTEngine", "Couldn't create scores folder", e);
        }

        // The C++ runtime library has to be loaded before the engine library that depends on it.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("WhamAndroid");

        assetManager = context.getAssets();
        // The native engine keeps these bridge objects and calls back into them from C++.
        initNative(new UpdateCheckBridgeImpl(context), scoresFolder, new DefaultShowControllerBridge(context), assetManager);

        Log.i("FFTEngine", "Created FFTEngine - " + this);
        // The tone generator is created last; pauseAudio relies on it being non-null.
        toneGenerator = new WaveGenerator(this);
    }

    /**
     * Native resources are released only when this object is garbage collected.
     */
    protected void finalize() throws Throwable {
        finalizeNative();
        super.finalize();
    }

    public native void copyData(float[] floatSamples, int numSamples, long nowMillis, double delaySeconds);
    public native void reset();

    public native float[] getLastFft();

    /**
     * @param historySize How many FFTs to return
     */
    public native float[] getFftHistory(int historySize);

    public native float[] getLastSamples();

    public native int getLastFiredFrame();

    private native long getMillisSinceFrame(int frameOffset);

    /** Converts a frame offset to a java.lang.System.currentTimeMillis timestamp.
     * @param frameOffset the frame offset passed to the native engine
     * @return the current time minus the native milliseconds since that frame
     * */
    public long getDateForFrameMillis(int frameOffset) {
        // For example, if the native side reports 120 ms since the frame, the result is the
        // current wall-clock time minus 120.
        return System.currentTimeMillis() - getMillisSinceFrame(frameOffset);
    }

    public native void startAudio();

    public native void stopAudio();
    public native void spectrumViewWillAppear();
    public native void spectrumViewWillDisappear();

    /**
     * Get an image with the last FFT rendered into it.
     */
    public native int[] renderSpectrumImage(int targetWidth, int targetHeight, int[] data);

    public native float[] renderLissajousCurve(float freqA, float freqB, float phi, float amplitude);

    public long getWCDemodulatorCPointer() {
        return demodulatorPtr;
    }

    public native String getScoreFolder();

    /** Initializes the native engine. */
    private native void initNative(UpdateCheckBridgeImpl updateCheckBridge, String scoresFolder, ShowControllerBridge showControllerBridge, AssetManager assetManager);

    /** Releases the native engine. */
    private native void finalizeNative();

    public native void checkForUpdates();
    public native boolean isCheckingForUpdates();
    public native void setDisableAnalyticsUpload(boolean disable);
    public native void setUseHttps(boolean useHttps);
    public native void checkForFilesToUpload();

    // === ShowController JNI Methods
    public native boolean getNextOutputBuffer(short[] shorts, long startAtSample);
    public void initShowController(ShowControllerBridge showControllerBridge) {
        SCinitShowController(showControllerBridge);
    }

    private native void SCinitShowController(ShowControllerBridge bridge);
    private native void SCupdateEverything();
    private native void SCpauseAudio(boolean paused);
    private native void SCreset();
    private native void SCprocessCommand(String command);
    private native void SCsetFinishedLoading(boolean webViewFinishedLoading);
    private native void SCputJsUserProperty(String propertyName, String propVal);
    private native void SCbeaconUpdated(String beaconUUID, int major, int minor, double rssi, int state, double acc);
    private native void SCwillAppear();
    private native void SCwillDisappear();

    public ShowController getShowController() {
        return showController;
    }

    private class MyShowController implements ShowController {
        @Override
        public void updateEverything() {
            SCupdateEverything();
        }

        @Override
        public void pauseAudio(boolean paused) {
            SCpauseAudio(paused);
            // Native audio and the Java output thread are paused or resumed together so they stay
            // in step.
            if (paused) toneGenerator.stop();
            else toneGenerator.start();
        }

        @Override
        public void reset() {
            SCreset();
        }

        @Override
        public void processCommand(String command) {
            SCprocessCommand(command);
        }

        @Override
        public void setFinishedLoading(boolean webViewFinishedLoading) {
            SCsetFinishedLoading(webViewFinishedLoading);
        }

        @Override
        public void putJsUserProperty(String propertyName, String propVal) {
            SCputJsUserProperty(propertyName, propVal);
        }

        @Override
        public void beaconUpdated(String beaconUUID, int major, int minor, double rssi, int state, double acc) {
            SCbeaconUpdated(beaconUUID, major, minor, rssi, state, acc);
        }

        @Override
        public void willAppear() {
            SCwillAppear();
        }

        @Override
        public void willDisappear() {
            SCwillDisappear();
        }
    }

    /**
     * Forward real FFT of the first 2048 samples of the buffer.
     * @param f buffer containing as input time domain samples (only the first 2048 values are used)
     * @param size ignored; the FFT size is always 2048
     * @return buffer whose first 1024 values are the normalised FFT magnitudes in decibels
     */
    public float[] doJTransformFFT(float[] f, int size)
    {
        // The FFT size is fixed at 2048; an input shorter than 2048 makes arraycopy throw, which
        // is only logged.
        int sz = 2048;
        try
        {
            System.arraycopy(f, 0, floatin, 0, sz);
            // Scaling by 1/(2*2048) normalises the magnitudes before they are converted to dB.
            float incoming_scale_factor = 1.0f / (2.0f * sz);
            fft.realForward(floatin);
            for(int i=0; i < sz/2; i++)
            {
                float real = floatin[i*2] * incoming_scale_factor;
                float imag = floatin[i*2 + 1] * incoming_scale_factor;
                float fftmag = (float) Math.sqrt(real*real + imag*imag);
                float display_value = DDUtil.amplitudeToDecibels(fftmag);
                // Results are written back over the first 1024 slots of the input-copy buffer; the
                // upper half still holds raw FFT data.
                floatin[i] = display_value;
            }
        }
        catch(Throwable e)
        {
            Log.e("DD_CPP", String.format("ERROR DOING FFT on buffer[%d] (len:%d)", f.length, sz), e);
        }

        // The same shared buffer is returned on every call, so the next call overwrites earlier
        // results and concurrent calls clash.
        return floatin;
    }

    //Instantiation of FFT class
    private FloatFFT_1D fft = new FloatFFT_1D(2048);
    private float[] floatin = new float[2048];

    /**
     * Real to Cartesian FFT on a float buffer.
     * Will not return correct results unless fftSize is 4096 or 65536.
     * @param buffer buffer containing as input time domain samples (only the first fftSize values are used)
     * @param fftSize the FFT size. Must be a power of 2. Current values are 2^12 and 2^16.
     * @return buffer with the full complex FFT, scaled by 1 / (2 * fftSize).
     */
    public float[] doJTransformRealCartesianFFT(float[] buffer, int fftSize)
    {
        float[] to_be_returned = result4096;
        float incoming_scale_factor = 1.0f / (2.0f * fftSize);
        try
        {
            // Any size other than 65536 goes through the 4096 transform, which is why only those
            // two sizes give correct output.
            if(fftSize == 65536)
            {
                to_be_returned = result65536;
                System.arraycopy(buffer, 0, result65536, 0, fftSize);
                fft65536.realForwardFull(result65536);
                // Scales all 2*fftSize interleaved real and imaginary values.
                for(int i=0; i < fftSize * 2; i++)
                {
                    result65536[i] *= incoming_scale_factor;
                }
            }
            else
            {
                to_be_returned = result4096;
                System.arraycopy(buffer, 0, result4096, 0, fftSize);
                fft4096.realForwardFull(result4096);
                for(int i=0; i < fftSize * 2; i++)
                {
                    result4096[i] *= incoming_scale_factor;
                }
            }
        }
        catch(Exception e)
        {
            Log.e("DD_CPP", String.format("ERROR DOING realCartesianFFT on buffer[%d] with fftSize: %d with return size: %d",
                    buffer.length, fftSize, to_be_returned.length), e);
            e.printStackTrace();
            // Assertions are normally off on Android, so after a failure the caller still gets the
            // reused buffer with whatever it holds.
            assert(false);
        }

        return to_be_returned;
    }

    /**
     * Complex Cartesian to Cartesian inverse normalized FFT on a float buffer.
     * Will not return correct results unless fftSize is 4096 or 65536.
     * @param buffer buffer containing as input complex frequency domain samples (only the first fftSize * 2 values are used)
     * @param fftSize the FFT size. Must be a power of 2. Current values are 2^12 and 2^16.
     * @return buffer with the complex time domain samples (IFFT values divided by fftSize to normalize)
     */
    public float[] doJTransformComplexCartesianIFFT(float[] buffer, int fftSize)
    {
        float[] to_be_returned = result4096;
        try
        {
            if(fftSize == 65536)
            {
                System.arraycopy(buffer, 0, result65536, 0, fftSize * 2);
                // Passing true scales the inverse by 1/fftSize.
                fft65536.complexInverse(result65536, true);
                to_be_returned = result65536;
            }
            else
            {
                System.arraycopy(buffer, 0, result4096, 0, fftSize * 2);
                fft4096.complexInverse(result4096, true);
                to_be_returned = result4096;
            }
        }
        catch(Exception e)
        {
            Log.e("DD_CPP", String.format("ERROR DOING complexCartesianIFFT on buffer[%d] with fftSize: %d with return size: %d",
                    buffer.length, fftSize, to_be_returned.length), e);
            e.printStackTrace();
            assert(false);
        }

        return to_be_returned;
    }

}
