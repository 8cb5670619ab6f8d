/*
 * Wraps a byte array so it can act as a hash map key or set element, with equality and hash taken
 * from the contents rather than the array identity.
 */
package jp.velberia.kmsplus;

import java.util.Arrays;

public class ByteKey {
    private byte[] bytes;

    public ByteKey(byte[] src) {
        // The input is copied, so later writes to the caller's array cannot change the equality or
        // hash of a key already stored.
        this.bytes = new byte[src.length];
        System.arraycopy(src, 0, bytes, 0, src.length);
    }

    /**
     * end is exclusive, so start 2 and end 5 copies three bytes; end below start throws
     * NegativeArraySizeException.
     */
    public ByteKey(byte[] src, int start, int end) {
        this.bytes = new byte[end - start];
        System.arraycopy(src, start, bytes, 0, bytes.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ByteKey)) return false;

        ByteKey bytekey = (ByteKey) o;

        return Arrays.equals(bytes, bytekey.bytes);

    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Arrays.hashCode(bytes);
        return result;
    }
}
