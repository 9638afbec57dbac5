package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.message.sensor.MsgJoystick;

import com.fazecast.jSerialComm.SerialPort;

import java.util.List;

@TaskProperties(name = "MCUCanNode")
public class MCUCanNode extends AbstractCanNode {

    @TaskParameter(name = "joyTopicPrefix", value = "can_joy_")
    private String joyTopicPrefix;

    @TaskParameter(name = "mixStatusPrefix", value = "can_mix_status_")
    private String mixStatusPrefix;

    public MCUCanNode(SerialPort port, String... name) {
        super(port, name);
    }


    @TaskFunction(name = "parseMsg1")
    public void parseGamepadIn(List<CanParseItem> items) {
        CanParseItem item = items.get(0);

        if (isNoPayloadFrame(item)) {
            return;
        }

        // 发送数据
        MessageHandle<MsgJoystick> msgHandle = getMessageHandle(joyTopicPrefix + item.getNodeNumber(), MsgJoystick.class);
        msgHandle.pushSubData(buildJoyStick(item.getPayload()));
    }

    @TaskFunction(name = "parseMsg128")
    public void parseMixStatus(List<CanParseItem> items) {
        CanParseItem item = items.get(0);

        if (isNoPayloadFrame(item)) {
            return;
        }

        // 发送数据
        MessageHandle<Integer> msgHandle = getMessageHandle(mixStatusPrefix + item.getNodeNumber(), Integer.class);
        // Bytes 2 and 3 form an unsigned big-endian 16-bit value, so 0x01, 0x2C gives 300. Bytes 0
        // and 1 are ignored, and the payload must hold at least 4 bytes.
        int data = (item.getPayload()[2] & 0xff) << 8 | (item.getPayload()[3] & 0xff);
        msgHandle.pushSubData(data);
    }

    /**
     * Reads payload bytes 0 to 7, so the payload must hold at least 8 bytes.
     */
    private MsgJoystick buildJoyStick(byte[] payload) {
        float[] axes = new float[6];

        // Bit 0 gives +1 and bit 1 gives -1. If both are set, bit 0 wins. Axis 1 uses bits 2 and 3
        // the same way.
        axes[0] = ((payload[0] & 0b00000001) == 1) ? 1 : (((payload[0] >>> 1) & 0b00000001) == 1) ? -1 : 0;
        axes[1] = (((payload[0] >>> 2) & 0b00000001) == 1) ? 1 : (((payload[0] >>> 3) & 0b00000001) == 1) ? -1 : 0;
        // Signed bytes are scaled by their sign so both ends reach full deflection: 127 gives 1.0
        // and -128 gives -1.0. Axes 3 and 5 are inverted.
        axes[2] = payload[5] > 0 ? payload[5] / 127f : payload[5] / 128f;
        axes[3] = payload[4] > 0 ? payload[4] / -127f : payload[4] / -128f;
        axes[4] = payload[7] > 0 ? payload[7] / 127f : payload[7] / 128f;
        axes[5] = payload[6] > 0 ? payload[6] / -127f : payload[6] / -128f;

        byte button[] = new byte[10];
        // Button order does not follow bit order, so reordering these lines changes which button a
        // bit reports.
        button[0] = (byte) ((payload[1] >>> 6) & 0b00000001);
        button[1] = (byte) ((payload[1] >>> 4) & 0b00000001);
        button[2] = (byte) ((payload[1] >>> 5) & 0b00000001);
        button[3] = (byte) ((payload[1] >>> 7) & 0b00000001);
        button[4] = (byte) (payload[1] & 0b00000001);
        button[5] = (byte) ((payload[1] >>> 1) & 0b00000001);
        // Any nonzero byte counts as pressed.
        button[6] = (byte) (payload[2] == 0 ? 0 : 1);
        button[7] = (byte) (payload[3] == 0 ? 0 : 1);
        button[8] = (byte) ((payload[0] >>> 5) & 0b00000001);
        button[9] = (byte) ((payload[0] >>> 4) & 0b00000001);

        return new MsgJoystick(axes, button);
    }

    @Override
    public Integer getNodeId() {
        return 0x13;
    }

    @Override
    public Integer maxMsgFrames(Integer msgId) {
        switch (msgId) {
            default:
                return -1;
        }
    }

}
