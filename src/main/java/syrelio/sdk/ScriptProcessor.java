package syrelio.sdk;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The frame kernel that turns raw samples into temperatures with the shading correction weights.
 * It computes in Java over the data of its allocations, so it needs no compiled script.
 */
class ScriptProcessor {
    private Allocation indexAllocation;
    private Allocation rawAllocation;
    private final Allocation[] weights = new Allocation[9];
    /**
     * The squared values are set by the caller and not derived here, so they must match minimum
     * and maximum.
     */
    private int minimum, maximum, minimumSquared, maximumSquared, headerLength;

    ScriptProcessor(RenderScript rs) {
    }

    void setIndexAllocation(Allocation allocation) { indexAllocation = allocation; }

    void setRawAllocation(Allocation allocation) { rawAllocation = allocation; }

    void setWeight0(Allocation allocation) { weights[0] = allocation; }

    void setWeight1(Allocation allocation) { weights[1] = allocation; }

    void setWeight2(Allocation allocation) { weights[2] = allocation; }

    void setWeight3(Allocation allocation) { weights[3] = allocation; }

    void setWeight4(Allocation allocation) { weights[4] = allocation; }

    void setWeight5(Allocation allocation) { weights[5] = allocation; }

    void setWeight6(Allocation allocation) { weights[6] = allocation; }

    void setWeight7(Allocation allocation) { weights[7] = allocation; }

    void setWeight8(Allocation allocation) { weights[8] = allocation; }

    void setMinimum(int value) { minimum = value; }

    void setMaximum(int value) { maximum = value; }

    void setMinimumSquared(int value) { minimumSquared = value; }

    void setMaximumSquared(int value) { maximumSquared = value; }

    /**
     * The count of header shorts before the first raw sample.
     */
    void setHeaderLength(int value) { headerLength = value; }

    /**
     * Runs the kernel over the given pixel indices: each raw sample r becomes
     * w0 + w1*r + w2*r*r + w3*min + w4*min^2 + w5*max + w6*max^2 + w7*r*min + w8*r*max.
     */
    void runKernel(Allocation indices) {
        int[] pixels = new int[indices.getType().getCount()];
        indices.copyTo(pixels);
        byte[] raw = new byte[rawAllocation.getBytesSize()];
        rawAllocation.copyTo(raw);
        float[][] w = new float[weights.length][];
        for (int i = 0; i < weights.length; ++i) {
            // All nine weights must be set before running, or weights[i] is null here.
            w[i] = new float[weights[i].getType().getCount()];
            weights[i].copyTo(w[i]);
        }
        int[] out = new int[indexAllocation.getType().getCount()];
        for (int p : pixels) {
            // Samples are shorts after headerLength header shorts, so with a header of 2, pixel 3
            // starts at byte 10.
            int at = 2 * (headerLength + p);
            // Little-endian unsigned 16 bits: bytes 0x34 then 0x12 give 0x1234, which is 4660; the
            // range is 0 to 65535.
            float r = (raw[at] & 0xFF) | (raw[at + 1] & 0xFF) << 8;
            // Each weight array is indexed by pixel and must be longer than the largest index. The
            // sum is computed in float and the cast truncates it toward zero.
            out[p] = (int) (w[0][p] + w[1][p] * r + w[2][p] * r * r + w[3][p] * minimum + w[4][p] * minimumSquared
                    + w[5][p] * maximum + w[6][p] * maximumSquared + w[7][p] * r * minimum + w[8][p] * r * maximum);
        }
        // The whole allocation is replaced, so pixels not in indices become 0 rather than keeping
        // old values.
        indexAllocation.copyFrom(out);
    }
}
