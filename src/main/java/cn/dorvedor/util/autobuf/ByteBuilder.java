/*
 * Append-only byte buffer that grows as needed; toBytes returns a trimmed copy of what has been
 * written so far.
 */
package cn.dorvedor.util.autobuf;

import java.util.Arrays;

/**
 * 自动增长的字节缓冲
 */
public class ByteBuilder {
    private byte[] buffer = new byte[16];
    private int limit = 0;

    public ByteBuilder putBytes(byte[] bytes) {
        if (limit + bytes.length > buffer.length) {
            // Grows to the larger of double size and exact need, e.g. 10 bytes written plus 20
            // incoming on a 16-byte buffer grows it to 32.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, limit + bytes.length));
        }
        System.arraycopy(bytes, 0, buffer, limit, bytes.length);
        limit += bytes.length;
        return this;
    }

    public byte[] toBytes() {
        return Arrays.copyOf(buffer, limit);
    }

    /**
     * 已写入的字节数
     */
    public int getLimit() {
        return limit;
    }
}
