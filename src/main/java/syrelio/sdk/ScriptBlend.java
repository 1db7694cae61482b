package syrelio.sdk;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The kernel that colours the frame: each short value, moved by the level, picks a palette index
 * from the byte table of the native conversion, and the pixel takes that palette colour.
 * It computes in Java over the data of its allocations, so it needs no compiled script.
 */
class ScriptBlend {
    private int level;
    private Allocation bitmap, palette, output, frame;

    ScriptBlend(RenderScript rs) {
    }

    void setLevel(int value) { level = value; }

    void setBitmap(Allocation allocation) { bitmap = allocation; }

    void setPalette(Allocation allocation) { palette = allocation; }

    void setOutput(Allocation allocation) { output = allocation; }

    void setFrame(Allocation allocation) { frame = allocation; }

    /**
     * Runs the kernel over the given pixel indices, writing their colours into the bitmap.
     */
    void runKernel(Allocation indices) {
        int[] pixels = new int[indices.getType().getCount()];
        indices.copyTo(pixels);
        short[] values = new short[output.getType().getCount()];
        output.copyTo(values);
        byte[] table = new byte[frame.getBytesSize()];
        frame.copyTo(table);
        byte[] colors = new byte[palette.getBytesSize()];
        palette.copyTo(colors);
        byte[] image = new byte[bitmap.getBytesSize()];
        bitmap.copyTo(image);
        for (int p : pixels) {
            // Adding level and masking with 0xFFFF gives an unsigned 16-bit index that wraps, so
            // value -1 at level 0 reads entry 65535. The table needs 65536 bytes to cover every
            // index, and & 0xFF turns the byte into palette index 0 to 255.
            int k = table[(values[p] + level) & 0xFFFF] & 0xFF;
            // Palette entries and pixels are four bytes each, so palette index 3 starts at byte
            // 12.
            System.arraycopy(colors, 4 * k, image, 4 * p, 4);
        }
        // Pixels not listed keep their earlier bytes, because the whole image was copied out
        // first.
        bitmap.copyFrom(image);
    }
}
