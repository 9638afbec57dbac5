package cn.dorvedor.module.driver.chassis;

import cn.dorvedor.util.Unsigned;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds outgoing frames: 0x55 0xAA, length, seq, msgId, parameters, XOR checksum.
 */
public class DriverUtil {

    public enum MessageType {
        /**
         * msgLength is the whole frame in bytes. Example: 14 = 2 header + length + seq + id + 8
         * parameter bytes + check.
         */
        VELOCITY((byte) 0x01, 14),
        BATTERY((byte) 0x02, 7),
        RESET((byte) 0x05, 7),
        CURRENT((byte) 0x07, 7),
        VOLTAGE((byte) 0x08, 7),
        ERROR((byte) 0xff, 7);

        //属性
        public byte msgId;
        public int msgLength;

        MessageType(byte msgId, int msgLength) {
            this.msgId = msgId;
            this.msgLength = msgLength;
        }

        public byte getMsgId() {
            return msgId;
        }

        public void setMsgId(byte msgId) {
            this.msgId = msgId;
        }

        public int getMsgLength() {
            return msgLength;
        }

        public void setMsgLength(int msgLength) {
            this.msgLength = msgLength;
        }
    }

    /**
     * Filled once from the enum. The parser rejects frames whose id is not listed.
     */
    public static final List<Byte> MSG_IDS = new ArrayList<>();

    private static AtomicInteger seq;

    static {
        seq = new AtomicInteger(0);
        for (MessageType mt : MessageType.values()) {
            MSG_IDS.add(mt.getMsgId());
        }
    }

    public static ByteBuffer bornMessage(MessageType messageType, boolean fixSeq, Object... params) {
        ByteBuffer bb = ByteBuffer.allocate(messageType.getMsgLength());
        bb.order(ByteOrder.BIG_ENDIAN);
        putBufferHeader(bb);
        // The length field excludes header (2), length, seq and checksum, e.g. 14 - 5 = 9.
        putBufferLength(bb, messageType.getMsgLength() - 5);
        putBufferSeq(bb, fixSeq);
        putBufferPayload(bb, messageType.getMsgId(), params);
        putBufferChecksum(bb);
        return bb;
    }

    private static void putBufferHeader(ByteBuffer bb) {
        bb.put(new byte[]{(byte) 0x55, (byte) 0xaa});

    }

    private static void putBufferLength(ByteBuffer bb, int length) {
        bb.put(Unsigned.int2UnsignedByte(length));
    }

    private static void putBufferSeq(ByteBuffer bb, boolean fixSeq) {
        if (fixSeq) {
            bb.put(Unsigned.int2UnsignedByte(0x00));
        } else {
            // After 255 the counter is reset, so the next seq sent is 1. Zero appears only with
            // fixSeq.
            seq.compareAndSet(0xff, 0x00);
            bb.put(Unsigned.int2UnsignedByte(seq.addAndGet(1)));
        }
    }

    private static void putBufferPayload(ByteBuffer bb, byte msgType, Object... params) {
        bb.put(msgType);
        for (Object param : params) {
            // Only exact Byte, Short, Integer and Long are written; other types are skipped.
            // Parameter sizes must sum to msgLength - 6 so the checksum lands in the last byte.
            if (param.getClass().equals(Byte.class)) {
                bb.put((Byte) param);
            } else if (param.getClass().equals(Short.class)) {
                bb.putShort((Short) param);
            } else if (param.getClass().equals(Integer.class)) {
                bb.putInt((Integer) param);
            } else if (param.getClass().equals(Long.class)) {
                bb.putLong((Long) param);
            }
        }
    }

    private static void putBufferChecksum(ByteBuffer bb) {
        byte check = 0;
        // Absolute get leaves the position alone, so the checksum is put right after the payload.
        for (int i = 0; i < bb.capacity() - 1; i++) {
            check = (byte) (check ^ bb.get(i));
        }
        bb.put(check);
    }
}
