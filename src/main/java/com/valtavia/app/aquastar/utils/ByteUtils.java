package com.valtavia.app.aquastar.utils;

public class ByteUtils {

    /**
     * Bytes from..to-1 of src; positions past its end read as 0.
     */
    public static byte[] subbytes(byte[] src, int from, int to) {
        byte[] out = new byte[to - from];
        int count = Math.min(to, src.length) - from;
        if (count > 0) {
            System.arraycopy(src, from, out, 0, count);
        }
        return out;
    }
}
