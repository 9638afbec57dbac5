package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.module.driver.canbus.msg.NodeInteger;

import com.fazecast.jSerialComm.SerialPort;

import java.util.List;

/**
 * Node id 17. Messages 5, 6 and 128 publish to topic prefix plus the node number the frame came
 * from.
 */
@TaskProperties(name = "ECUCanNode")
public class ECUCanNode extends AbstractCanNode {
    @TaskParameter(name = "motionSpeedPrefix", value = "can_motion_speed_")
    private String motionSpeedPrefix;
    @TaskParameter(name = "motionEncoderPrefix", value = "can_motion_encoder_")
    private String motionEncoderPrefix;
    @TaskParameter(name = "motionStatusPrefix", value = "can_motion_status_")
    private String motionStatusPrefix;

    public ECUCanNode(SerialPort port, String... name) {
        super(port, name);
        System.err.println("ECU INIT!");
    }

    /**
     * 解析驱动板上各方向的速度
     */
    @TaskFunction(name = "parseMsg5")
    public void parseMotionSpeed(List<CanParseItem> items) {
        // Only the first frame is read; with maxMsgFrames returning -1, only single-frame messages
        // arrive.
        CanParseItem item = items.get(0);
        // Frames without payload have nothing to publish.
        if (isNoPayloadFrame(item)) {
            return;
        }
        MessageHandle<Integer> msgHandle = getMessageHandle(motionSpeedPrefix + item.getNodeNumber(), Integer.class);
        // Big-endian signed 32-bit value from payload bytes 0-3. Example: FF FF FF FE gives -2.
        int data = (item.getPayload()[0] & 0xFF) << 24 |
                           (item.getPayload()[1] & 0xFF) << 16 |
                           (item.getPayload()[2] & 0xFF) << 8 |
                           (item.getPayload()[3] & 0xFF);
        msgHandle.pushSubData(data);
    }

    /**
     * 解析驱动板上各方向的里程信息
     */
    @TaskFunction(name = "parseMsg6")
    public void parseMotionEncoder(List<CanParseItem> items) {
        CanParseItem item = items.get(0);
        if (isNoPayloadFrame(item)) {
            return;
        }
        MessageHandle<Integer> msgHandle = getMessageHandle(motionEncoderPrefix + item.getNodeNumber(), Integer.class);
        int data = (item.getPayload()[0] & 0xFF) << 24 |
                           (item.getPayload()[1] & 0xFF) << 16 |
                           (item.getPayload()[2] & 0xFF) << 8 |
                           (item.getPayload()[3] & 0xFF);
        msgHandle.pushSubData(data);
    }

    @TaskFunction(name = "parseMsg128")
    public void parseMotionStatus(List<CanParseItem> items) {
        CanParseItem item = items.get(0);
        if (isNoPayloadFrame(item)) {
            return;
        }
        MessageHandle<Integer> msgHandle = getMessageHandle(motionStatusPrefix + item.getNodeNumber(), Integer.class);
        // Only bytes 2-3 are used, giving an unsigned 0-65535 value.
        int data =  (item.getPayload()[2] & 0xFF) << 8 |
                            (item.getPayload()[3] & 0xFF);
        msgHandle.pushSubData(data);
    }

    /**
     * 向驱动板请求车轮速度信息
     */
    @TaskFunction(name = "requireMotionSpeed")
    public void requireMotionSpeed() {
        if (portAvailable()) {
            // netCode 0 sends no payload. Message 0x05 is the id whose reply parseMsg5 handles.
            sendToCan(
                    0,
                    0,
                    15,
                    0x05,
                    new byte[]{});
        }
    }

    /**
     * 向驱动板请求车轮里程计信息
     */
    @TaskFunction(name = "requireMotionEncoder")
    public void requireMotionEncoder() {
        if (portAvailable()) {
            sendToCan(
                    0,
                    0,
                    15,
                    0x06,
                    new byte[]{});
        }
    }

    /**
     * 向驱动板发送速度信息
     */
    @TaskFunction(name = "sendMotionSpeed")
    public void sendMotionSpeed(List<NodeInteger> speeds) {
        // A null list is ignored and an empty list sends nothing.
        if (speeds == null) return;
        if (portAvailable()) {
            for (NodeInteger speed : speeds) {
                int value = speed.getData();
                // netCode 1 sets the payload flag. The value goes big-endian in one frame per node
                // number; for example, 1000 is sent as 00 00 03 E8.
                sendToCan(
                        1, 0, speed.getNodeNumber(),
                        1, new byte[]{
                                (byte) (value >>> 24),
                                (byte) (value >>> 16),
                                (byte) (value >>> 8),
                                (byte) value});
            }
        }
    }

    @Override
    public Integer getNodeId() {
        return 17;
    }

    @Override
    public Integer maxMsgFrames(Integer msgId) {
        switch (msgId) {
            default:
                return -1;
        }
    }
}
