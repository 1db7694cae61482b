/*
 * Test helpers for the SDK. App is a minimal Activity that keeps the last measurement it is
 * handed. plugIn registers a USB device, with permission, in the Robolectric UsbManager.
 * writePackets fills the file named by USBTHERMAPP_DEVICE with identical packets that carry the
 * identity numbers. Tests write the packets before plugging in and connecting.
 */
package syrelio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of a test: an app's Activity, the camera plugged into the UsbManager, and the
 * packet file that the camera stand-in replays.
 */
public class Camera {
    public static class App extends Activity implements SyreLioAPI_Callback {
        /**
         * Null until the first temperature frame arrives.
         */
        public volatile MeasurementData lastData;

        @Override
        public void OnFrameGetSyreLioTemperatures(int[] IRData, int iWidth, int iHeight, MeasurementData mData) {
            lastData = mData;
        }

        @Override
        public void OnFrameGetSyreLioBMP(Bitmap bmp, int[] iData) {
        }
    }

    public static void plugIn(Context context) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1772, 0x0002, 0, 0, 0, "SyreLio",
                "Thermal camera", "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        // Passing true grants permission for the device, so opening it needs no user prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Writes the given count of packets with the identity fields where the SDK reads them.
     */
    public static void writePackets(int count, int serial, int hardware, int firmware) throws IOException {
        byte[] packet = new byte[221696];
        // Pairs of byte offset and value: the serial takes four bytes at 10, hardware two at 14,
        // firmware two at 16, all low byte first; hardware 17 becomes bytes 17,0 at offsets 14 and
        // 15.
        int[] fields = {10, serial, 14, hardware, 16, firmware};
        for (int f = 0; f < fields.length; f += 2)
            for (int b = 0; b < (f == 0 ? 4 : 2); ++b)
                packet[fields[f] + b] = (byte) (fields[f + 1] >> (8 * b));
        // The file is truncated on each call, so a count of 0 leaves it empty; an unset variable
        // makes the stream constructor throw.
        try (FileOutputStream out = new FileOutputStream(System.getenv("USBTHERMAPP_DEVICE"))) {
            for (int i = 0; i < count; ++i)
                out.write(packet);
        }
    }
}
