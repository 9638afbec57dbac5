package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.util.collections.DoubleKeyMap;
import cn.dorvedor.util.reflect.TypeNode;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for devices behind the CAN serial link. The driver routes frames to the node whose
 * getNodeId matches, and messages are handled by task functions named "parseMsg" plus the message
 * id.
 */
public abstract class AbstractCanNode extends AbstractTask {
    /**
     * Payload bytes carried per frame.
     */
    private static int lengthPerFrame = 8;
    private SerialPort port;
    private Map<String, MessageHandle> totalMessageHandle = new HashMap<>();
    private DoubleKeyMap<Integer, Integer, List<CanParseItem>> cacheMessage = new DoubleKeyMap<>();

    public AbstractCanNode(SerialPort port, String... name) {
        super(name);
        this.port = port;
    }

    /**
     * Handles are cached per topic, so each topic is fetched from the server once per node.
     */
    protected <T> MessageHandle<T> getMessageHandle(String topic, Class<T> tClass) {
        MessageHandle<T> msgHandle;
        if (!totalMessageHandle.containsKey(topic)) {
            msgHandle = ServerManager.me().getOrCreateMessageHandle(topic, new TypeNode(tClass));
            totalMessageHandle.put(topic, msgHandle);
        } else {
            msgHandle = totalMessageHandle.get(topic);
        }
        return msgHandle;
    }

    /**
     * 确保是一个无载荷的帧
     */
    protected boolean isNoPayloadFrame(CanParseItem item) {
        if (item == null) {
            throw new IllegalArgumentException();
        }
        //netCode 的最后一位，如果为1，则意味着有载荷
        return (item.getNetCode() & 1) == 0;
    }

    /* 保存缓存数据 */
    protected void receiveFromCan(CanParseItem item) {
        Integer nodeNumber = item.getNodeNumber();
        Integer msgId = item.getMessageId();
        Integer frameNumber = item.getFrameNumber();
        if (frameNumber == 0) {
            //单一帧
            ServerManager.me().run(this, "parseMsg" + msgId, Collections.singletonList(item));
        } else {
            if (!cacheMessage.containsKey(nodeNumber, msgId)) {
                //插入帧列表
                cacheMessage.put(nodeNumber, msgId, new ArrayList<>());
            }
            List<CanParseItem> data = cacheMessage.get(nodeNumber, msgId);
            if (frameNumber == 1) {
                //首帧开始新的消息，丢弃之前未收全的帧
                data.clear();
            }
            // Only the next frame in sequence is kept. Example: with frames 1 and 2 stored, only
            // frame 3 is accepted, and repeated or skipped frames are ignored.
            if (frameNumber == (data.size() + 1)) {
                //帧的索引值及为连续的
                data.add(item);
                // A copy is dispatched because the list is cleared and reused right after.
                if (data.size() == maxMsgFrames(msgId)) {
                    //帧的数目达到最大，进行信息组装
                    ServerManager.me().run(this, "parseMsg" + msgId, new ArrayList<>(data));
                    data.clear();
                }
            }
        }
        return;
    }

    protected void sendToCan(int netCode, int priority, int nodeNumber, int msgId, byte[] data) {
        // Ceiling division. For example, 0 or 8 bytes gives 0 or 1 frame (single-frame path), 9
        // bytes gives 2, and 12 bytes gives 2.
        int frameNumber = data.length / lengthPerFrame + (data.length % lengthPerFrame == 0 ? 0 : 1);
        if (frameNumber <= 1) {
            CanParseItem item = new CanParseItem(
                            netCode,
                            priority,
                            this.getNodeId(),
                            nodeNumber,
                            msgId,
                            0);
            // The low netCode bit is the payload flag the receiver checks, so data is copied only
            // when it is set.
            if ((netCode & 1) == 1) {
                System.arraycopy(data, 0, item.getPayload(), 0, data.length);
            }
            byte[] totalBytes = item.toBytes();
            // The port is shared by every node built by the driver, so writes lock on it to keep
            // one frame's bytes together.
            synchronized (port) {
                port.writeBytes(totalBytes, totalBytes.length);
            }
        } else {
            for (int i = 1; i <= frameNumber; ++i) {
                CanParseItem item = new CanParseItem(
                                netCode,
                                priority,
                                this.getNodeId(),
                                nodeNumber,
                                msgId,
                                i);
                // Example with 12 bytes: frame 1 takes bytes 0-7 and frame 2 takes bytes 8-11.
                System.arraycopy(data, (i - 1) * lengthPerFrame, item.getPayload(), 0, Math.min(lengthPerFrame, data.length - (i - 1) * lengthPerFrame));
                byte[] totalBytes = item.toBytes();
                port.writeBytes(totalBytes, totalBytes.length);
            }
        }
    }

    protected boolean portAvailable() {
        return port != null && port.isOpen();
    }

    public abstract Integer getNodeId();

    /**
     * Number of numbered frames receiveFromCan collects before dispatching a message.
     */
    public abstract Integer maxMsgFrames(Integer msgId);
}
