/*
 * Conversions between unsigned values and Java's signed types; narrowing casts keep only the low
 * bits and widening masks undo the sign extension.
 */
package cn.dorvedor.util;

/**
 * 无符号数与 Java 有符号类型之间的转换，只保留低 16 位或低 8 位
 */
public class Unsigned {

    /**
     * Casting drops the higher bits, e.g. 70000 becomes 4464.
     */
    public static short long2UnsignedShort(long data) {
        return (short) data;
    }

    public static short int2UnsignedShort(int data) {
        return (short) data;
    }

    public static byte int2UnsignedByte(int data) {
        return (byte) data;
    }

    public static int unsignedShort2Int(short data) {
        // Example: short -1 becomes 65535; the byte version below turns -1 into 255.
        return data & 0xFFFF;
    }

    public static int unsignedByte2int(byte data) {
        return data & 0xFF;
    }
}
