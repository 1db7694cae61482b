package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThermalFrameStoreTest {
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static ThermalFrameStore store() {
        return ThermalFrameStore.getInstance(null, null, temp.getRoot().getPath(), 0);
    }

    @Test
    public void stableFramesVaryLittle() throws Exception {
        assertTrue(store().isStable(new int[][] {{1000, 1010, 990, 1000}, {1000, 1000, 1000, 1005}}, 4, 1));
        assertFalse(store().isStable(new int[][] {{1000, 0, 1000, 0}, {1000, 0, 1000, 0}}, 4, 1));
    }

    @Test
    public void writeMarkersWritesOneEntryAPixel() throws Exception {
        store().writeMarkers(new ArrayList<>(Arrays.asList(0, 5)));
        File[] written = temp.getRoot().listFiles();
        assertEquals(1, written.length);
        assertEquals(384 * 288 * 8, written[0].length());
        try (DataInputStream in = new DataInputStream(new FileInputStream(written[0]))) {
            long[] entries = new long[6];
            for (int i = 0; i < entries.length; ++i)
                entries[i] = in.readLong();
            assertArrayEquals(new long[] {0, 61503, 61503, 61503, 61503, 0}, entries);
        }
    }

    @Test
    public void sortAndMedian() {
        int[] values = {3, 1, 2, 1};
        ThermalFrameStore.insertionSort(values);
        assertArrayEquals(new int[] {1, 1, 2, 3}, values);
        assertEquals(2.0, store().new SampleStatistics(new double[] {3, 1, 2}).median(), 0);
        assertEquals(2.5, store().new SampleStatistics(new double[] {4, 1, 3, 2}).median(), 0);
    }
}
