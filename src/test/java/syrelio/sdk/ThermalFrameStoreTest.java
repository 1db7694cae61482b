/*
 * Tests ThermalFrameStore's stability check, marker file writing, outlier clearing, sorting and
 * median. Before each test the private static instance field is cleared by reflection. getInstance
 * is then called with the test's temporary folder as the output path. Every file the store writes
 * therefore lands in a folder that starts out empty.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThermalFrameStoreTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ThermalFrameStore store;

    @Before
    public void newStore() throws Exception {
        Field instance = ThermalFrameStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        store = ThermalFrameStore.getInstance(RuntimeEnvironment.getApplication(), null, temp.getRoot().getPath(), 0);
    }

    @Test
    public void stableFramesVaryLittle() throws Exception {
        // Width 4 and height 1: the first pair stays within 10 of 1000, while the second
        // alternates between 1000 and 0.
        assertTrue(store.isStable(new int[][] {{1000, 1010, 990, 1000}, {1000, 1000, 1000, 1005}}, 4, 1));
        assertFalse(store.isStable(new int[][] {{1000, 0, 1000, 0}, {1000, 0, 1000, 0}}, 4, 1));
    }

    @Test
    public void writeMarkersWritesOneEntryAPixel() throws Exception {
        store.writeMarkers(new ArrayList<>(Arrays.asList(0, 5)));
        File[] written = temp.getRoot().listFiles();
        assertEquals(1, written.length);
        // The file has one 8-byte long for each of the 384x288 pixels, however few markers are
        // given.
        assertEquals(384 * 288 * 8, written[0].length());
        try (DataInputStream in = new DataInputStream(new FileInputStream(written[0]))) {
            long[] entries = new long[6];
            for (int i = 0; i < entries.length; ++i)
                entries[i] = in.readLong();
            // The marked pixels 0 and 5 hold 0, and the unmarked pixels 1 to 4 between them hold
            // 61503.
            assertArrayEquals(new long[] {0, 61503, 61503, 61503, 61503, 0}, entries);
        }
    }

    @Test
    public void acquireFrameClearsOnlyOutliers() throws Exception {
        // The data file is the one that clearEntries opens; it takes the entries that writeMarkers writes.
        store.clearEntries(new ArrayList<>());
        // Taken while this file is the only one in the folder, so index 0 is certain.
        File data = temp.getRoot().listFiles()[0];
        store.writeMarkers(new ArrayList<>());
        for (File written : temp.getRoot().listFiles())
            if (!written.equals(data))
                Files.copy(written.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A single uniform 8x8 frame reports {0, 0}; raising pixel 27, row 3 column 3, to 5000
        // makes it an outlier and the second count becomes 1.
        int[][] frames = {new int[8 * 8]};
        Arrays.fill(frames[0], 1000);
        assertArrayEquals(new int[] {0, 0}, store.acquireFrame(frames, 8, 8));
        frames[0][27] = 5000;
        assertArrayEquals(new int[] {0, 1}, store.acquireFrame(frames, 8, 8));
    }

    @Test
    public void sortAndMedian() {
        int[] values = {3, 1, 2, 1};
        ThermalFrameStore.insertionSort(values);
        assertArrayEquals(new int[] {1, 1, 2, 3}, values);
        // SampleStatistics is an inner class, so it needs a store instance; an odd count gives the
        // middle value 2, and an even count averages the middle pair of 1,2,3,4, giving (2+3)/2 =
        // 2.5.
        assertEquals(2.0, store.new SampleStatistics(new double[] {3, 1, 2}).median(), 0);
        assertEquals(2.5, store.new SampleStatistics(new double[] {4, 1, 3, 2}).median(), 0);
    }
}
