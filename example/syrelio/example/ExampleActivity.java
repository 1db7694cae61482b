/*
 * Drives the SDK from an Activity: onCreate connects, logs the identity numbers, then either
 * starts video at once when this serial's device data is already present or starts a download
 * whose finish callback starts video. The volatile downloadEnded flag is set in four places: when
 * the data was already present, when the download finishes, when it fails, and when onCreate
 * throws. A poller can therefore stop waiting on any of those outcomes. The frame callback only
 * logs the measurement summary, and the bitmap callback does nothing.
 */
package syrelio.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import syrelio.sdk.DeviceData;
import syrelio.sdk.DeviceData_Callback;
import syrelio.sdk.MeasurementData;
import syrelio.sdk.SyreLioAPI;
import syrelio.sdk.SyreLioAPI_Callback;

/**
 * An app's use of the SDK: connect to the camera, fetch its device data when missing, and show
 * the measurements of each frame.
 */
public class ExampleActivity extends Activity implements SyreLioAPI_Callback, DeviceData_Callback {
    private static final String TAG = "SyreLioExample";
    private SyreLioAPI sdk;
    /**
     * Volatile so that a write made in a callback is seen by whichever thread polls
     * isDownloadEnded.
     */
    private volatile boolean downloadEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            sdk = new SyreLioAPI(this);
            // Connecting comes before the identity getters on the next line; any failure here
            // jumps to the catch, which still marks setup as ended.
            sdk.ConnectToDevice();
            Log.i(TAG, "Serial " + sdk.GetSerialNumber() + ", hardware " + sdk.GetHardwareNumber() + ", firmware "
                    + sdk.GetFirmwareNumber());
            // Device data is keyed by the decimal text of the serial, so serial 4242 looks for
            // "4242".
            DeviceData data = new DeviceData(Integer.toString(sdk.GetSerialNumber()));
            if (data.IsDataAvailable()) {
                // The flag is set before startVideo, so a poller stops even when video fails to
                // start.
                downloadEnded = true;
                startVideo();
            } else {
                Log.i(TAG, "Downloading the device data");
                data.StartDownload(this);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            downloadEnded = true;
        }
    }

    /**
     * Swallows and logs any exception, so both callers carry on whether or not video starts.
     */
    private void startVideo() {
        try {
            sdk.StartVideo();
            Log.i(TAG, "Video started");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean isDownloadEnded() {
        return downloadEnded;
    }

    @Override
    public void OnDownloadFinished() {
        Log.i(TAG, "Download finished");
        downloadEnded = true;
        startVideo();
    }

    @Override
    public void OnError(String aError) {
        Log.e(TAG, "Download error: " + aError);
        // A failed download ends setup without starting video.
        downloadEnded = true;
    }

    @Override
    public void OnUpdateProgress(String aMessage, int aProgress) {
        Log.i(TAG, "Download " + aProgress + "% " + aMessage);
    }

    @Override
    public void OnFrameGetSyreLioTemperatures(int[] IRData, int iWidth, int iHeight, MeasurementData mData) {
        Log.i(TAG, "Frame " + iWidth + "x" + iHeight + ": min " + mData.fMin + " at " + mData.pMin + ", max "
                + mData.fMax + " at " + mData.pMax + ", average " + mData.fAvg);
    }

    @Override
    public void OnFrameGetSyreLioBMP(Bitmap bmp, int[] iData) {
    }
}
