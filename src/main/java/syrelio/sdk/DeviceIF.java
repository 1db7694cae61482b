/*
 * Finds a USB device by fixed vendor and product ids, initializes it through native code in the
 * usbthermapp library, and runs a background thread that pulls frames and passes them to a
 * DeviceIF_Callback. Only InitUSB creates that thread, so it must have succeeded before Stop is
 * called. Stop ends the loop, and the thread closes the native USB side before finishing.
 * SetConfiguration may be called at any time, and its data is sent ahead of each frame read.
 */
package syrelio.sdk;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.util.concurrent.Semaphore;

class DeviceIF {
    static {
        System.loadLibrary( "usbthermapp" );
    }

    private volatile boolean mVideoEnable = false;

    private UsbEndpoint mEndPointIN = null;
    private UsbEndpoint mEndPointOut = null;
    private UsbRequest mBulkRequestIn = null;
    private UsbDeviceConnection mConnection = null;

    private static final int cVID = 0x1772;
    private static final int cPID = 0x0002;

    private Thread mVideoThread;
    private byte[] mConfiguration = null;

    public final int cBULK_SIZE = 221696;
    private byte[][] mGrabBuffer = new byte[4][cBULK_SIZE];
    private volatile boolean[] mBufferStatus = new boolean[4];
    private DeviceIF_Callback mRawCallback;
    private final Semaphore mSemaphore = new Semaphore(0);

    private native  int GetNextFrame(byte[] aDataBuffer, int aBufferSize);
    private native  int initUSB();
    private native  void  CloseUSB();
    private native  int SendConfigurationHeader(byte[] aDataBuffer, int aBufferSize);

    public DeviceIF(DeviceIF_Callback rawCallback)
    {
        this.mRawCallback = rawCallback;
    }

    private void StartVideoThread() {
        mVideoThread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                // A frame reaches the callback only when its size is not -1 and differs from the
                // last forwarded size. Otherwise the loop sleeps 5 ms before polling again. One
                // buffer is reused for every read, so a callback that keeps the data must copy it
                // before returning.
                int lastSize = -1;
                byte[] aDataBuffer = new byte[cBULK_SIZE];
                while (mVideoEnable){

                    if(mConfiguration!=null)
                    {
                        SendConfigurationHeader(mConfiguration,mConfiguration.length);
                    }
                    int size = GetNextFrame(aDataBuffer, aDataBuffer.length);
                    if(size != lastSize && size != -1) {
                        lastSize = size;
                        mRawCallback.onRawReceived(aDataBuffer);
                    } else
                    {
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on the video thread once the loop ends, so the join in Stop also waits for
                // the native close.
                CloseUSB();
            }
        });
        mVideoThread.setPriority(Thread.MIN_PRIORITY);
        mVideoEnable = true;
        mVideoThread.start();
    }

    /**
     * Returns 0 when the first matching device was opened and started, -1 when openDevice gave no
     * connection, and -2 when no device matched or native init failed. Only the first match is
     * used. Opening follows the permission request at once, without waiting for the user's answer.
     */
    public int InitUSB(UsbManager aMgr, PendingIntent aIntent) {
        boolean aDevFound = false;
        for (UsbDevice aDevice : aMgr.getDeviceList().values()) {
            if(cVID == aDevice.getVendorId() && cPID == aDevice.getProductId())
            {
                aMgr.requestPermission(aDevice, aIntent);
                aDevFound = true;
                mConnection = aMgr.openDevice(aDevice);
                if( mConnection != null )
                {
                    int err= initUSB();
                    if(err < 0) {
                        mConnection.close();
                        return -2;
                    }
                    StartVideoThread();
                }
                else
                    return  -1;
                break;
            }
        }
        if(!aDevFound) return -2;
        return  0;
    }


    public void SetConfiguration(byte[] aData)
    {
        // The array is kept by reference and resent on each loop pass. Passing null stops the
        // sending.
        mConfiguration = aData;
    }

    public void Stop()
    {
        mVideoEnable = false;
        try {
            mVideoThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
