/*
 * Model of one CAN frame carried over a serial link, used both when parsing and when sending.
 * While parsing, each received byte is passed to check, which XORs it into a running checksum read
 * back through getChecksum. For sending, toBytes packs the header fields and optional payload into
 * the frame layout and appends the XOR checksum. Fields are plain ints with no range checks, so
 * callers must keep them within their bit widths.
 */
package cn.dorvedor.module.driver.canbus;

/**
 * 串口上的一个 CAN 帧：
 * 0xFE, netCode(3)|priority(3)|nodeType 高 2 位, nodeType 低 4 位|nodeNumber(4), 消息 ID, 帧序号,
 * 8 字节载荷（仅当 netCode 最后一位为 1）, 校验码（除帧头外各字节的异或）
 */
public class CanParseItem {
    private int netCode;
    private int priority;
    private int nodeType;
    private int nodeNumber;
    private int messageId;
    private int frameNumber;
    /**
     * Starts as 8 zero bytes; toBytes copies exactly 8 bytes from it when the frame carries a
     * payload.
     */
    private byte[] payload = new byte[8];
    private int checksum;

    public CanParseItem() {
    }

    public CanParseItem(int netCode, int priority, int nodeType, int nodeNumber, int messageId, int frameNumber) {
        this.netCode = netCode;
        this.priority = priority;
        this.nodeType = nodeType;
        this.nodeNumber = nodeNumber;
        this.messageId = messageId;
        this.frameNumber = frameNumber;
    }

    /**
     * 把收到的字节计入校验码
     */
    public void check(byte... bytes) {
        for (byte b : bytes) {
            checksum ^= b;
        }
    }

    public int getChecksum() {
        // Masking turns the sign-extended XOR into 0..255, e.g. a single byte 0xFE leaves checksum
        // at -2 and this returns 254.
        return checksum & 0xFF;
    }

    public byte[] toBytes() {
        // Bit 0 of netCode selects the 14-byte form (5 header bytes, 8 payload bytes, checksum)
        // over the 6-byte form.
        boolean hasPayload = (netCode & 1) == 1;
        byte[] bytes = new byte[hasPayload ? 14 : 6];
        bytes[0] = (byte) 0xFE;
        // Example: netCode 1, priority 2 and nodeType 0x15 give 0x20 | 0x08 | 0x01 = 0x29.
        bytes[1] = (byte) (netCode << 5 | priority << 2 | nodeType >> 4);
        // Example: nodeType 0x15 and nodeNumber 3 give 0x50 | 0x03 = 0x53.
        bytes[2] = (byte) ((nodeType & 0x0F) << 4 | nodeNumber);
        bytes[3] = (byte) messageId;
        bytes[4] = (byte) frameNumber;
        if (hasPayload) {
            System.arraycopy(payload, 0, bytes, 5, 8);
        }
        // Starts at 1 to skip the 0xFE header and stops before the last slot, which starts at 0
        // and collects the XOR of every byte in between.
        for (int i = 1; i < bytes.length - 1; i++) {
            bytes[bytes.length - 1] ^= bytes[i];
        }
        return bytes;
    }

    public int getNetCode() {
        return netCode;
    }

    public void setNetCode(int netCode) {
        this.netCode = netCode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(int nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Stores the reference as is; when the netCode payload bit is set, toBytes needs at least 8
     * bytes here.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
