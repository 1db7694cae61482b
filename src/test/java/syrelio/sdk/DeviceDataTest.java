/*
 * Tests DeviceData's download and checksum against a local store folder chosen by the
 * syrelio.server system property. download builds the SDK, starts a download for one serial and
 * pumps the Robolectric main looper for up to 15 seconds. It records each callback as text and
 * stops early after an error event. The download test lays out per-serial files and checks that
 * they are copied under SyreLioAPI.appDir. It then checks the error text for an unknown serial and
 * for a missing store.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Starts the download as an app does, after creating the SDK, and collects the callbacks
     * until it ends.
     */
    private List<String> download(String serial) throws Exception {
        // The instance is discarded; it is built only so the SDK's constructor has run before
        // DeviceData is used.
        new SyreLioAPI(Robolectric.buildActivity(Camera.App.class).setup().get());
        List<String> events = new ArrayList<>();
        // Each callback becomes one string: "finished", "error " plus the text, or the percent
        // followed by the message.
        new DeviceData(serial).StartDownload(new DeviceData_Callback() {
            @Override
            public void OnDownloadFinished() {
                events.add("finished");
            }

            @Override
            public void OnError(String aError) {
                events.add("error " + aError);
            }

            @Override
            public void OnUpdateProgress(String aMessage, int aProgress) {
                events.add(aProgress + " " + aMessage);
            }
        });
        // Idling the main looper runs callbacks posted to it; the sleep is the loop step, and the
        // deadline caps a download that never ends.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only an error event ends the wait early; any other last event keeps polling until
            // the deadline.
            if (!events.isEmpty() && events.get(events.size() - 1).startsWith("error"))
                break;
        }
        return events;
    }

    @Test
    public void downloadCopiesTheFilesOfTheSerialFromTheStore() throws Exception {
        File store = temp.newFolder();
        new File(store, "4242").mkdir();
        Files.write(new File(store, "4242/a.bin").toPath(), new byte[300]);
        Files.write(new File(store, "4242/b.bin").toPath(), new byte[100]);
        System.setProperty("syrelio.server", store.getPath());

        List<String> events = download("4242");

        assertEquals(300, new File(SyreLioAPI.appDir, "4242/a.bin").length());
        assertEquals(100, new File(SyreLioAPI.appDir, "4242/b.bin").length());
        assertEquals(3, events.size());
        // The listing order of the two files is not fixed, hence either name: with 400 bytes in
        // all, copying a.bin first reports 75 then 100, and copying b.bin first reports 25 then
        // 100.
        assertTrue(events.toString(), events.contains("100 a.bin") || events.contains("100 b.bin"));
        assertEquals("error Download failed, Please try again.", events.get(2));
        // A serial with no folder in the store yields its own error text.
        assertEquals("error DownloadFailedBadSN", download("4343").get(0));
        System.clearProperty("syrelio.server");
        // With the property cleared there is no store at all, which gives a different error text.
        assertEquals("error DownloadFailed", download("4242").get(0));
    }

    @Test
    public void dataCheck() throws Exception {
        DeviceData data = new DeviceData("777");
        // A fresh serial with nothing downloaded reports no data.
        assertFalse(data.IsDataAvailable());
        File a = temp.newFile(), b = temp.newFile(), c = temp.newFile();
        Files.write(a.toPath(), new byte[] {1, 2, 3});
        Files.write(b.toPath(), new byte[] {1, 2, 3});
        Files.write(c.toPath(), new byte[] {1, 2, 4});
        // Checksums follow the content: equal bytes give equal sums, and one changed byte changes
        // the sum.
        assertArrayEquals(data.createChecksum(a), data.createChecksum(b));
        assertFalse(java.util.Arrays.equals(data.createChecksum(a), data.createChecksum(c)));
    }
}
