/*
 * Builds a fixed table of 32 shorts when constructed and exposes two positions into it: stateIndex
 * 4, holding 2, and sizeIndex 25, holding 64.
 */
package syrelio.sdk;

class Registers {
    public int sizeIndex() {
        return sizeIndex;
    }

    public int stateIndex() {
        return stateIndex;
    }

    private int stateIndex = 4;
    private int sizeIndex = 25;

    public short[] values;

    Registers() {
        // Each short cast keeps only the low 16 bits, so 0xffffA5A5 is stored as the negative
        // short 0xA5A5.
        values = new short[] {
                (short)0xffffA5A5, (short)0xffffA5A5, (short)0xffffA5A5, (short)0xffffA5D5, 2, 0, 0, 0,
                0, 288, 384, 288, 384, 25, 0, 0,
                1884, 2949, 1524, 2048, 2949, 2949, 0, 1392,
                2949, 64, 0, 0, 80, 3, 0, 4095,
        };
    }
}
