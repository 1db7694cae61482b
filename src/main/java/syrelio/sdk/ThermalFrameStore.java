/*
 * Finds pixels of an image that stand out from their surroundings and records them as cleared
 * entries in a binary per-pixel data file in the data directory. acquireFrame drives the work: it
 * copies the data file, sums the given frames per pixel, pads the sum by mirroring, subtracts from
 * each pixel the median of a surrounding ring, and passes pixels beyond four standard deviations
 * to clearEntries. The width, height and pixel buffers are instance state that acquireFrame sets
 * and the private helpers and loadRawValues read, so those depend on acquireFrame having run
 * first. commitChanges and discardData then settle which copy of the data file stays.
 */
package syrelio.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class ThermalFrameStore
{
    /**
     * The instance handed out by getInstance; it is created on the first call and kept afterwards.
     */
    private static ThermalFrameStore instance;

    private SyreLioAPI api = null;

    private Context context;
    private String dataDir = null;
    /**
     * Image size read by the padding and index helpers; acquireFrame overwrites these defaults
     * with the size it is given.
     */
    private int width = 384;
    private int height = 288;

    private final int intBytes = Integer.SIZE / 8;
    private final int headerBytes = Integer.SIZE / 8;
    private final int emptyMarker = 61503;
    private final int reserved = 0;
    private static final String maintenanceTag = "Maintenance:BPR";

    /**
     * Per-pixel residuals (pixel minus ring median) in row-major image order, filled by
     * fillSampleGrid and read by collectOutliers; a sample's index is also its entry index in the
     * binary file.
     */
    private double[] samples = null;
    /**
     * Largest allowed ratio of standard deviation to mean in isStable; a mean of 1000 with
     * standard deviation 50 gives 0.05 and passes, while 70 gives 0.07 and fails.
     */
    private static final double variationLimit = 0.06;
    /**
     * The summed image with a 4-pixel mirrored border, stored row-major with a row stride of width
     * + 8.
     */
    private int[] paddedValues = null;
    /**
     * Per-pixel sums of all frames passed to acquireFrame, width * height long; loadRawValues
     * overwrites it in place.
     */
    private int[] rawValues = null;

    // 1 selects 32-bit entries in the binary files, any other value 64-bit entries
    private int mode = 0;


    /**
     * Step table read by decodeString; the file names, separators, file modes and exception
     * messages below are rebuilt from it at run time.
     */
    private static final byte[] stringBytes = {17, 125, 50, 85, 1, 45, 4, 0, 14, -16, -3, 16, -16, -2, -55, 51, 6, 4, 4, 19, -4, -70, 66, 11, -2, -1, -10, -3, 16, -16, -2, -69, 67, 0, 16, -14, -7, 1, -70, 71, -8, 17, -84, 77, 0, -80, 33, 13, 1, -51, 65, -2, 1, 7, 9, -6, -81, 78, 2, -83, 33, 13, 1, -51, 86, -23, 17, -84, 77, -10, 16, -18, 12, -83, 75, -12, 19, -8, -12, 4, -4, -2, -55, 1, -4, 51, 6, 4, 22, 26, 1, 16, -6, 2, 6, -76, 2, -4, 51, 6, 4, 19, 7, 4, 5, -16, 8, -14, 12, -12, 1, -44, 7, 13, 1, 1, -4, 51, 6, 4, -65, 64, -4, -9, 43, 5, -10, -9, -69, 77, 0, 4, -85, 69, 2, 4, -11, -69, 16, -4, 51, 6, 4, -79, 69, 2, 2, -8, -69, 34, 2, -8, -70, 67, 10, -11, 13, -6, -72, 76, -85, 68, 18, -16, 9, 0, -2, 68, -16, 7, 2, -18, 1, 20, -16, -58, 69, 3, -5, 68, -16, 7, 2, -18, 19, 1, -9, -64, 51, 6, 4};
    /**
     * ANDed with constants to form some start arguments for decodeString.
     */
    private static int mask = 0xF7;

    protected ThermalFrameStore()
    {

    }


    /**
     * The arguments only take effect on the first call; later calls return the existing instance
     * unchanged, even with a different directory or mode.
     */
    public static ThermalFrameStore getInstance(Context context, SyreLioAPI api, String inDataDir, int mode)
    {
        if(instance == null)
        {
            instance = new ThermalFrameStore(context, api, inDataDir, mode);
        }

        return instance;
    }

    private ThermalFrameStore(Context context, SyreLioAPI api, String inDataDir, int mode)
    {
        this.api = api;
        this.context = context;
        this.dataDir = inDataDir;
        this.mode = mode;
    }

    /**
     * Sums the frames per pixel, then requires the coefficient of variation across pixels to be at
     * most variationLimit. Each row of values must be no longer than width * height. A zero mean
     * gives an infinite ratio (false) when pixels differ, and a NaN ratio when all sums are zero,
     * which fails the comparison and so returns true.
     */
    public boolean isStable(int[][] values, int width, int height) throws Exception
    {
        double[] tempData = new double[width*height];

        for(int k = 0; k < values.length; k++)
        {
            for(int i = 0; i < values[k].length; i++)
            {
                tempData[i] += values[k][i];
            }
        }

        SampleStatistics stats = new SampleStatistics(tempData);
        if((stats.stdDev() / stats.mean()) > variationLimit)
        {
            return false;
        }
        return true;
    }


    /**
     * Returns {zero entries already in the data file, that count plus the entries this call newly
     * cleared}. Before any change it copies the data file under a second name only when that copy
     * is missing, so it keeps the state from the first run, and under a third name on every call;
     * commitChanges and discardData later use these two copies. Clears are written into the data
     * file itself.
     */
    public int[] acquireFrame(int[][] values, int width, int height) throws Exception
    {
        File dataFile = new File(dataDir + decodeString((short) -stringBytes[143], stringBytes[104], stringBytes[32]));
        PreferenceManager.getDefaultSharedPreferences(context);

        if(!dataFile.exists())
        {
            throw new Exception(decodeString((short) 120, (byte) (stringBytes[89] - 1), (byte) 47));
        }

        File secondaryFile = new File(dataDir + decodeString((short) -stringBytes[42], stringBytes[47], stringBytes[32]));

        if(!secondaryFile.exists())
        {
            this.copyFile(dataFile, secondaryFile);
        }

        this.copyFile(dataFile, new File(dataDir + decodeString((short) 111, stringBytes[54], stringBytes[32])));

        // Counted before collectOutliers clears anything, so it reflects the file as it was on
        // entry.
        int nPrimary = countEntries(dataFile);
        rawValues = new int[width * height];

        // Every frame adds into the same pixel sums; a frame longer than width * height throws.
        for(int i = 0; i < values.length; i++)
        {
            for(int j = 0; j < values[i].length; j++)
            {
                rawValues[j] += values[i][j];
            }
        }

        // Set before padImage, because the padding and ring index helpers all read these fields.
        this.width = width;
        this.height = height;

        // The padding must be 4: the index helpers hard-code a 4-pixel border and a stride of
        // width + 8.
        paddedValues = padImage(rawValues, 4);
        fillSampleGrid();

        // clearEntries counts only entries that were nonzero, so nSecondary minus nPrimary is the
        // number of newly cleared pixels.
        int nSecondary = nPrimary + collectOutliers();
        // The reload and video start come after clearEntries has written and closed the data file.
        if(this.api != null)
        {
            this.api.ReloadDeviceData();
            this.api.StartVideo();
        }
        int[] counts = {nPrimary, nSecondary};
        return counts;
    }

    // Median of the 32 padded pixels on the square ring at distance 4 around the given offset
    private int pixelMedian(int i)
    {
        // Top-left corner of the 9x9 square, 4 rows up and 4 columns left of i; with width 384 the
        // stride is 392, so i2 = i - 4 - 1568.
        int i2 = i - 4 - 4 * (8 + width);
        int accumulator = 0;
        int length = 32;
        int[] bigarr = new int[length];
        int arrCount = 0;

        // Top edge, left to right
        for(int j = 1; j <= 9; j++)
        {
            accumulator += paddedValues[i2];
            bigarr[arrCount++] = paddedValues[i2];
            i2++;
        }

        // The top loop left i2 one past the top-right corner; stepping back and then down starts
        // the right edge one row below that corner so it is not taken twice.
        i2--;
        int offset = offsetDown(i2);

        // Right edge, downwards
        for(int j = 1; j <= 7; j++)
        {
            accumulator += paddedValues[offset];
            bigarr[arrCount++] = paddedValues[offset];
            offset = offsetDown(offset);
        }

        // Bottom edge, right to left
        for(int j = 1; j <= 8; j++)
        {
            accumulator += paddedValues[offset];
            bigarr[arrCount++] = paddedValues[offset];
            offset--;
        }

        // Left edge, upwards
        for(int j = 1; j <= 8; j++)
        {
            accumulator += paddedValues[offset];
            bigarr[arrCount++] = paddedValues[offset];
            offset = offsetUp(offset);
        }

        // The edges take 9 + 7 + 8 + 8 = 32 pixels, each perimeter pixel of the 9x9 square exactly
        // once, since each edge stops just before the corner the next edge starts on.
        insertionSort(bigarr);
        int median;
        int middle = length / 2 - 1;
        if(length % 2 == 0) {
            // With 32 values the median averages the 16th and 17th smallest (indexes 15 and 16);
            // integer division truncates, so 100 and 103 give 101.
            median = (bigarr[middle] + bigarr[middle + 1]) / 2;
        }else
        {
            median = bigarr[middle];
        }

        return median;
    }

    /**
     * Walks the image pixels inside the padded buffer row by row; each ring lookup reaches 4
     * pixels out, which the mirrored border supplies.
     */
    private void fillSampleGrid()
    {
        int i = firstPixelIndex();
        int k = 0;
        samples = new double[height * width];

        for(int j = 1; j <= height; j++) {
            for (int l = 1; l <= width; l++) {
                int median = pixelMedian(i);
                // Positive when the pixel is above its surroundings, negative below; 1250 against
                // a ring median of 1200 gives 50.
                int value = paddedValues[i] - median;
                samples[k] = value;
                k++;
                i++;
            }
            // Jumps to the start of the next image row, skipping the 8 border columns.
            i = firstPixelIndex() + (8 + width) * j;
        }
    }

    /**
     * Expects width * height values in row-major order, with width and height each at least
     * padding + 1 so every mirrored source index lies inside the image.
     */
    private int[] padImage(int[] input, int padding)
    {
        int[] paddedImage = new int[(width + 2 * padding)*(height + 2 *padding)];

        for(int i = 0; i < paddedImage.length; i++)
        {
            paddedImage[i] = 0;
        }

        // Copy the image into the centre of the padded buffer
        int i3 = (8 + width) * 4 + 4;
        int col = 1;
        for(int r = 0; r < input.length; r++)
        {
            paddedImage[i3] = input[r];
            i3++;
            col++;
            // After width pixels the write index jumps over the right border of this row and the
            // left border of the next.
            if(col > width)
            {
                col = 1;
                i3 += 2 * padding;
            }
        }

        // Mirror the first image row into the top padding
        int i2 = firstPixelIndex();
        for(int c = i2; c < i2 + width; c++)
        {
            for(int r = 1; r <= padding; r++)
            {
                // Border row r above the image copies image row r counting from 0, so the edge row
                // is not repeated: row -1 takes row 1, row -2 takes row 2.
                paddedImage[c - r * (width + 2 * padding)] = paddedImage[c + r * (width + 2 * padding)];
            }
        }

        // Mirror the last image row into the bottom padding
        int minRow = getLastRowOffset();
        for(int c = minRow; c < minRow + width; c++)
        {
            for(int r = 1; r <= padding; r++)
            {
                // The bottom border mirrors the same way, row r below the last row copying the row
                // r above it.
                paddedImage[c + r * (width + 2 * padding)] = paddedImage[c - r * (width + 2 * padding)];
            }
        }

        // Mirror the first image column into the left padding
        int edge = 4;
        // Runs over all height + 8 rows, border rows included, so the corners are filled from the
        // already mirrored top and bottom rows; this is why rows are mirrored before columns.
        for(int row = 1; row <= height + 8; row++)
        {
            for(int j2 = 1; j2 <= padding; j2++)
            {
                paddedImage[edge - j2] = paddedImage[edge + j2];
            }
            edge += 8 + width;
        }

        // Mirror the last image column into the right padding
        edge = getLastColumnOffset();
        for(int row = 1; row <= height + 8; row++)
        {
            for(int j2 = 1; j2 <= padding; j2++)
            {
                paddedImage[edge + j2] = paddedImage[edge - j2];
            }
            edge += 8 + width;
        }

        return paddedImage;
    }

    /**
     * Compares each residual with the mean plus or minus four standard deviations and clears the
     * matching entries in the data file, returning how many were actually changed.
     */
    private int collectOutliers() throws IOException
    {
        int sum = 0;

        for(int i = 0; i < samples.length; i++) {
            // Residuals are whole numbers, so the cast loses nothing unless the running sum leaves
            // the int range, where the cast saturates at the int limit.
            sum = (int) (sum + samples[i]);
        }

        double meanValue = (double) sum / samples.length;

        SampleStatistics stat = new SampleStatistics(samples);
        double stdDev = stat.stdDev();

        ArrayList<Integer> outlierList = new ArrayList<Integer>();
        // Anything more than 4 standard deviations from the mean is treated as an outlier.
        double threshold = 4.0D * stdDev;

        for(int i = 0; i < width * height; i++) {
            // The comparisons are negated, so a NaN sample is counted as an outlier. A sample
            // lying exactly on a bound is not, so equal samples (threshold 0) clear nothing.
            if(!(samples[i] <= meanValue + threshold) || !(samples[i] >= meanValue - threshold))
            {
                outlierList.add(i);
            }
        }

        return clearEntries(outlierList);
    }

    /**
     * One row up in the padded buffer, whose stride is width + 8.
     */
    private int offsetUp(int offset)
    {
        return offset - (8 + width);
    }

    private int offsetDown(int offset)
    {
        return offset + 8 + width;
    }

    /**
     * Index of image pixel (0,0) in the padded buffer, 4 border rows and 4 border columns in: 392
     * * 4 + 4 = 1572 for width 384.
     */
    private int firstPixelIndex()
    {
        return (8 + width) * 4 + 4;
    }

    private int getLastRowOffset()
    {
        // Index of the first pixel of the last image row, height - 1 strides below the first
        // pixel.
        return firstPixelIndex() + (8 + width) * (height - 1);
    }

    private int getLastColumnOffset()
    {
        // Column of the last image pixel within padded row 0; padImage adds the stride to reach
        // each later row.
        return 4 + width - 1;
    }

    /**
     * Reads integers from a text file in the data directory into rawValues in order, stopping once
     * it is full. rawValues must already exist, as acquireFrame creates it; a shorter file leaves
     * the remaining pixels with their previous sums. An IOException is printed and swallowed,
     * while a value that is not an integer throws NumberFormatException out of the method.
     */
    public void loadRawValues()
    {
        BufferedReader reader;
        int offset = 0;

        try {
            reader = new BufferedReader(new FileReader(dataDir + decodeString((short) (mask & 0x3ab), stringBytes[72], stringBytes[32])));
            String line = reader.readLine();

            while(line != null)
            {
                String[] values = line.split(decodeString(stringBytes[7], stringBytes[7], (byte) (stringBytes[7] | 0x52)));

                for(int i = 0; i < values.length; i++)
                {
                    String value = values[i];
                    rawValues[offset++] = Integer.parseInt(value);
                    if(offset >= rawValues.length)
                    {
                        reader.close();
                        return;
                    }
                }

                line = reader.readLine();
            }
            reader.close();
        }
        catch(IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes each value of the text file that loadRawValues reads to a binary file as consecutive
     * big-endian entries, 4 bytes each when mode is 1 and 8 otherwise, the same entry layout
     * clearEntries and countEntries seek in.
     */
    public void convertToBinary()
    {
        File csvFile = new File(dataDir + decodeString((short) (mask & 0x3ab), stringBytes[72], stringBytes[32]));
        File binaryFile = new File(dataDir + decodeString((short) 175, stringBytes[72], stringBytes[32]));

        if(!binaryFile.exists())
        {
            try
            {
                binaryFile.createNewFile();
            }catch(IOException exception)
            {
                exception.printStackTrace();
            }
        }

        FileOutputStream fos;

        BufferedReader reader;

        BufferedOutputStream bos;

        DataOutputStream dos;

        String line;

        try
        {
            // Opening the output stream truncates the file, so no old contents remain past the new
            // data.
            fos = new FileOutputStream(binaryFile);
            bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);
            reader = new BufferedReader(new FileReader(csvFile));
            line = reader.readLine();

            while(line != null)
            {
                String[] values = line.split(decodeString(stringBytes[7], stringBytes[7], (byte) (stringBytes[7] | 0x52)));
                for(int i = 0; i < values.length; i++) {
                    String value = values[i];
                    if (1 == this.mode) {
                        dos.writeInt(Integer.parseInt(value));
                    } else {
                        dos.writeLong(Long.parseLong(value));
                    }
                }

                line = reader.readLine();
            }

            dos.close();
            bos.close();
            fos.close();
            reader.close();
        }

        catch(IOException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Sets the entry at each listed offset to 0 and counts only entries that were nonzero, so
     * repeated or already cleared offsets add nothing. Offsets are entry indexes, scaled by 4 or 8
     * bytes according to mode; an offset past the end of the file makes the read throw
     * EOFException.
     */
    public int clearEntries(ArrayList<Integer> offsets) throws IOException
    {
        File dataFile = new File(dataDir + decodeString((short) -stringBytes[143], stringBytes[104], stringBytes[32]));
        RandomAccessFile raFile = new RandomAccessFile(dataFile, decodeString(stringBytes[8], stringBytes[4], stringBytes[7]));
        int clearEntries = 0;

        if(!dataFile.exists()) {
            dataFile.createNewFile();
        }

        for(int offset : offsets)
        {
            if (1 == this.mode) {
                // Clear the entry if it is still set
                raFile.seek(4 * offset);

                if (raFile.readInt() != 0) {
                    clearEntries++;

                    // Seek again because the read moved the file pointer past the entry.
                    raFile.seek(4 * offset);
                    raFile.writeInt(0);
                }
            } else {
                raFile.seek(8 * offset);

                if (raFile.readLong() != 0) {
                    clearEntries++;

                    raFile.seek(8 * offset);
                    raFile.writeLong(0);
                }
            }
        }

        // Close the file
        raFile.close();

        return clearEntries;
    }

    /**
     * Counts entries equal to 0 over the whole file, using mode's entry size; trailing bytes too
     * few for a whole entry end the loop as the end of the file does.
     */
    private int countEntries(File inputFile) throws Exception
    {
        if(!inputFile.exists())
        {
            throw new Exception(decodeString((short) (mask & 0x399), stringBytes[162], (byte) -stringBytes[111]));
        }

        int nElements = 0;
        RandomAccessFile raFile = new RandomAccessFile(inputFile, decodeString((short) (mask & 0x399), stringBytes[7], stringBytes[7]));
        raFile.seek(0);

        try
        {
            // Count the cleared entries until the end of the file is reached
            while(true)
            {
                if (1 == this.mode) {
                    if (raFile.readInt() == 0) {
                        nElements++;
                    }
                } else {
                    if (raFile.readLong() == 0) {
                        nElements++;
                    }
                }
            }
        }
        catch (EOFException e) {
            // Reaching the end of the file means every entry has been read
        }finally {
            raFile.close();
        }
        return nElements;
    }

    /**
     * Writes width * height entries from the start of the marker file in mode's entry size.
     * RandomAccessFile does not truncate, so bytes past the last written entry keep their old
     * values. contains scans the list once per pixel.
     */
    public void writeMarkers(ArrayList<Integer> offsets) throws IOException
    {
        File markersFile = new File(dataDir + decodeString(stringBytes[7], stringBytes[8], stringBytes[32]));
        RandomAccessFile raFile = new RandomAccessFile(markersFile, decodeString(stringBytes[8], stringBytes[4], stringBytes[7]));

        if(!markersFile.exists())
        {
            markersFile.createNewFile();
        }

        // Write one entry per pixel: 0 for the listed offsets, the empty marker otherwise
        for(int i = 0; i < width * height; i++)
        {
            if (offsets.contains(i)) {

                if (1 == this.mode) {
                    raFile.writeInt(0);
                } else {
                    raFile.writeLong(0);
                }

            } else
            {

                if (1 == this.mode)
                {
                    raFile.writeInt(emptyMarker);
                }else {
                    raFile.writeLong(emptyMarker);
                }
            }
        }

        raFile.close();
    }

    /**
     * Sorts ascending in place, shifting larger values right and dropping each key into the gap;
     * cheap for the 32-value rings pixelMedian sorts.
     */
    public static void insertionSort(int[] values)
    {
        for(int i = 0; i < values.length; i++) {
            int key = values[i];
            int j = i - 1;
            while(j >= 0 && values[j] > key)
            {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = key;
        }
    }

    /**
     * Copies the source onto dest with one transferTo call; dest is truncated when opened.
     */
    private void copyFile(File source, File dest) throws IOException
    {
        FileInputStream fis;
        FileOutputStream fos;

        fis = new FileInputStream(source);
        fos = new FileOutputStream(dest);

        FileChannel sourceChannel = fis.getChannel();
        FileChannel destChannel = fos.getChannel();

        sourceChannel.transferTo(0, sourceChannel.size(), destChannel);
        fis.close();
        fos.close();
    }

    /**
     * With discardPrimary the data file is overwritten by the copy acquireFrame made on its first
     * run; otherwise the copy made by the latest acquireFrame replaces it through replaceFile.
     * Either copy being missing throws.
     */
    public void commitChanges(boolean discardPrimary) throws Exception
    {
        File primaryFile = new File(dataDir + decodeString((short) 111, stringBytes[54], stringBytes[32]));
        File dataFile = new File(dataDir + decodeString((short) -stringBytes[143], stringBytes[104], stringBytes[32]));

        if(discardPrimary)
        {
            File secondaryFile = new File(dataDir + decodeString((short) -stringBytes[42], stringBytes[47], stringBytes[32]));

            if(!secondaryFile.exists())
            {
                throw new Exception(decodeString((short) (stringBytes[11] - 1), stringBytes[121], (byte) 30));
            }
            copyFile(secondaryFile, dataFile);
        }else
        {

            if(!primaryFile.exists())
            {
                throw new Exception(decodeString((short) (stringBytes[11] - 1), stringBytes[121], (byte) 30));
            }

            replaceFile();
        }
    }

    /**
     * Deletes the per-call copy made by acquireFrame, after which commitChanges(false) throws
     * until acquireFrame runs again.
     */
    public void discardData() throws Exception
    {
        File file = new File(dataDir + decodeString((short) 111, stringBytes[54], stringBytes[32]));
        if(!file.exists())
        {
            throw new Exception(decodeString((short) (stringBytes[11] - 1), stringBytes[121], (byte) 30));
        }
        file.delete();
    }

    /**
     * Deletes the data file first, then renames the per-call copy onto its name, so that copy no
     * longer exists under its own name.
     */
    private void replaceFile() throws Exception
    {
        File dataFile = new File(dataDir + decodeString((short) -stringBytes[143], stringBytes[104], stringBytes[32]));
        File primaryFile = new File(dataDir + decodeString((short) 111, stringBytes[54], stringBytes[32]));

        if(!primaryFile.exists())
        {
            throw new Exception(decodeString((short) (stringBytes[11] - 1), stringBytes[121], (byte) 30));
        }

        if(dataFile.exists())
        {
            dataFile.delete();
        }

        primaryFile.renameTo(dataFile);
    }

    // Rebuilds a string from the encoded table: each character is the previous one plus a table step plus one
    private static String decodeString (short start, byte lastIndex, short seed)
    {
        // The output is lastIndex + 1 bytes; the first is 114 - seed and the steps are read from
        // stringBytes starting at index start + 4. new String(bytes, 0) maps each byte to a char
        // with high byte 0, and intern returns the shared copy of the string.
        int length = lastIndex + 1;
        byte[] decoded = new byte[length];
        int index = start + 4;
        int k = 0;
        int value = 114 - seed;

        byte[] table = stringBytes;
        while (true)
        {
            decoded[k] = ((byte)value);
            k++;

            if (k == length) {
                break;
            }
            value += table[(index++)] + 1;
        }

        return new String(decoded, 0).intern();
    }

    /**
     * Population statistics over an array held by reference, not copied, so later changes to it
     * show in the results; mean and variance divide by the count, and an empty array gives NaN.
     */
    public class SampleStatistics
    {
        double[] values;
        double count;

        public SampleStatistics(double[] values)
        {
            this.values = values;
            count = values.length;
        }

        double mean()
        {
            double sum = 0.0D;
            for (double num : values) {
                sum += num;
            }
            return sum / count;
        }

        double variance()
        {
            double mean = mean();
            double temp = 0.0D;
            for (double value : values) {
                temp += (mean - value) * (mean - value);
            }
            return temp / count;
        }

        double stdDev()
        {
            return Math.sqrt(variance());
        }

        /**
         * Sorts a copy so values keep their order; an even count averages the two middle values,
         * so {1, 5, 3, 9} gives (3 + 5) / 2 = 4. An empty array throws.
         */
        public double median()
        {
            double[] copy = new double[values.length];
            System.arraycopy(values, 0, copy, 0, copy.length);
            Arrays.sort(copy);
            double output = 0.0D;
            if(values.length % 2 == 0) {
                output += copy[copy.length / 2 - 1];
                output += copy[copy.length / 2];
                output /= 2;
            } else {
               output = copy[copy.length / 2];
            }
            return output;
        }
    }
}
