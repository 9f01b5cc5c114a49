/*
 * Stand-in for org.jcaki.Bytes (the jcaki utility library, not served by a Maven registry): only
 * the member the app calls, written from its callers.
 */
package org.jcaki;

public final class Bytes {

    private Bytes() {
    }

    /**
     * The int as 4 bytes: most significant first when bigEndian, else least significant first
     * (0x01020304 little-endian gives 04 03 02 01).
     */
    public static byte[] toByteArray(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            byte b = (byte) (value >>> (8 * i));
            if (bigEndian) {
                bytes[3 - i] = b;
            } else {
                bytes[i] = b;
            }
        }
        return bytes;
    }
}
