/*
 * Mutable holder for one decoded screen event: page id, message id, declared payload length and
 * payload bytes, all filled through setters. Nothing here checks that msgLength matches the length
 * of the payload array.
 */
package cn.dorvedor.module.driver.screen;

/**
 * 串口屏的一个事件：FA 55 pageId msgId msgLength payload FF FF FF
 */
public class ScreenEvent {
    private int pageId;
    private int msgId;
    private int msgLength;
    private byte[] payload;

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgLength() {
        return msgLength;
    }

    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
