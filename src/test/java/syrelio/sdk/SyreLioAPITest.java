/*
 * Exercises SyreLioAPI's connection, video, mode and bad pixel replacement calls against the
 * packet file and the USB device from Camera. The connect helper writes one packet with the given
 * identity, plugs the camera in and connects. assertThrows passes only when the call throws an
 * Exception whose message starts with the expected text. Each test gets a fresh App Activity from
 * the field initializer, since JUnit makes a new test instance per method.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyreLioAPITest {
    private final Camera.App app = Robolectric.buildActivity(Camera.App.class).setup().get();

    private SyreLioAPI connect(int serial, int hardware, int firmware) throws Exception {
        Camera.writePackets(1, serial, hardware, firmware);
        Camera.plugIn(app);
        SyreLioAPI api = new SyreLioAPI(app);
        api.ConnectToDevice();
        return api;
    }

    /**
     * fail throws an AssertionError, which the catch of Exception does not take, so a call that
     * returns normally still fails the test.
     */
    private static void assertThrows(String message, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /**
     * Unlike Runnable, this accepts method references and lambdas that throw checked exceptions.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void connectReadsTheIdentityOfTheFirstPacket() throws Exception {
        // A serial with four distinct bytes shows whether all four are read in the right order;
        // the test expects firmware 256 to come back as 7.
        SyreLioAPI api = connect(0x01020304, 17, 256);
        assertEquals(0x01020304, api.GetSerialNumber());
        assertEquals(17, api.GetHardwareNumber());
        assertEquals(7, api.GetFirmwareNumber());
        // A second connect on the same instance must be refused.
        assertThrows("Already connected to device", api::ConnectToDevice);
    }

    @Test
    public void connectFailsWithoutCameraOrPacket() throws Exception {
        // With no camera plugged in, connecting fails with code -2; once a camera is plugged in
        // but the packet file is empty, connecting fails while reading the serial.
        assertThrows("Unable to connect to device (code:-2)", new SyreLioAPI(app)::ConnectToDevice);
        Camera.writePackets(0, 0, 0, 0);
        Camera.plugIn(app);
        assertThrows("Failed to read serial number", new SyreLioAPI(app)::ConnectToDevice);
    }

    @Test
    public void deviceStopsRightAfterInit() throws Exception {
        Camera.writePackets(1, 99, 1, 2);
        Camera.plugIn(app);
        DeviceIF device = new DeviceIF(data -> { });
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        AtomicBoolean hung = new AtomicBoolean();
        Thread caller = Thread.currentThread();
        // After 3 seconds the watchdog marks a hang and interrupts the test thread, so a Stop that
        // blocks in an interruptible wait returns and the assertion reports it instead of the test
        // hanging.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(3000);
                hung.set(true);
                caller.interrupt();
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        assertEquals(0, device.InitUSB(usb, null));
        device.Stop();
        // Interrupting the watchdog ends its sleep early; its empty catch lets it exit without
        // setting hung.
        watchdog.interrupt();
        assertFalse("Stop did not return", hung.get());
    }

    @Test
    public void videoNeedsConnectionAndDeviceData() throws Exception {
        SyreLioAPI api = new SyreLioAPI(app);
        String notConnected = "Unable to start video with stable connection to device. Call ConnectToDevice";
        // Before connecting, both StartVideo and StopVideo throw with the same message.
        assertThrows(notConnected, api::StartVideo);
        assertThrows(notConnected, api::StopVideo);
        SyreLioAPI connected = connect(99, 1, 2);
        // Once connected, starting still fails because serial 99 has no device data, but stopping
        // succeeds.
        assertThrows("Unable to start video with device data", connected::StartVideo);
        connected.StopVideo();
    }

    @Test
    public void setModeTakesModesZeroAndOne() throws Exception {
        SyreLioAPI api = connect(99, 1, 2);
        assertTrue(api.SetMode(0, null));
        assertTrue(api.SetMode(1, new int[256]));
        // Only modes 0 and 1 are accepted; mode 2 throws.
        assertThrows("Unsupported video mode", () -> api.SetMode(2, null));
    }

    @Test
    public void badPixelReplacementChecksFramesAndSession() throws Exception {
        // A full 384x288 frame in which even pixels are 0 and odd pixels are 1000.
        int[][] varying = {new int[384 * 288]};
        for (int i = 0; i < varying[0].length; ++i)
            varying[0][i] = i % 2 * 1000;
        // Without a connection, StartBPR is refused even for a correctly sized frame.
        assertThrows("Unable to initiate a stable connection", () -> new SyreLioAPI(app).StartBPR(varying));
        SyreLioAPI api = connect(99, 1, 2);
        assertThrows("Invalid input! Check that each frame size is 384x288", () -> api.StartBPR(new int[][] {new int[10]}));
        assertArrayEquals(new int[] {-1, -1}, api.StartBPR(varying));
        // After StartBPR, both AcceptBPR and RollbackBPR are expected to throw; the empty prefix
        // accepts any message.
        assertThrows("", api::AcceptBPR);
        assertThrows("", () -> api.RollbackBPR(false));
    }
}
