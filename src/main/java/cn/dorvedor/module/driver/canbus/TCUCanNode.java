package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.module.driver.canbus.msg.NodeInteger;

import com.fazecast.jSerialComm.SerialPort;

import java.util.List;

@TaskProperties(name = "TCUCanNode")
public class TCUCanNode extends AbstractCanNode {


    @TaskParameter(name = "spinEncoderPrefix", value = "can_spin_encoder_")
    private String spinEncoderPrefix;

    @TaskParameter(name = "spinStatusPrefix", value = "can_spin_status_")
    private String spinStatusPrefix;

    public TCUCanNode(SerialPort port, String... name) {
        super(port, name);
        System.err.println("TCU INIT!");
    }


    @TaskFunction(name = "parseMsg3")
    public void parseSpinEncoder(List<CanParseItem> items) {
        CanParseItem item = items.get(0);

        if (isNoPayloadFrame(item)) {
            return;
        }

        // 发送数据
        MessageHandle<Integer> msgHandle = getMessageHandle(spinEncoderPrefix + item.getNodeNumber(), Integer.class);
        // The high byte is left signed, so the pair reads as a signed 16-bit value: 0xFF, 0x38
        // gives -200.
        short data = (short) ((item.getPayload()[0] << 8) | (item.getPayload()[1] & 0xff));
        msgHandle.pushSubData((int) data);
    }

    @TaskFunction(name = "parseMsg128")
    public void parseMotionStatus(List<CanParseItem> items) {
        CanParseItem item = items.get(0);

        if (isNoPayloadFrame(item)) {
            return;
        }

        // 发送数据
        MessageHandle<Integer> msgHandle = getMessageHandle(spinStatusPrefix + item.getNodeNumber(), Integer.class);
        // Unlike the encoder reading, bytes 2 and 3 here form an unsigned value from 0 to 65535.
        int data = (item.getPayload()[2] & 0xff) << 8 | (item.getPayload()[3] & 0xff);
        msgHandle.pushSubData(data);
    }

    @TaskFunction(name = "requireSpinEncoder")
    public void requireSpinEncoder() {
        if (portAvailable()) {
            // The request carries an empty payload. The 3 here and the 128 below match the
            // parseMsg3 and parseMsg128 handlers.
            sendToCan(0, 0, 0xf, 3, new byte[0]);
        }

    }

    @TaskFunction(name = "requireNodeStatus")
    public void requireNodeStatus() {
        if (portAvailable()) {
            sendToCan(0, 0, 0xf, 128, new byte[0]);
        }
    }

    @TaskFunction(name = "sendSpinAbsoluteEncoder")
    public void sendSpinAbsoluteEncoder(List<NodeInteger> encoders) {
        // A null list sends nothing. When the port is unavailable, every entry is dropped without
        // notice.
        if (encoders == null)
            return;

        if (portAvailable()) {
            for (NodeInteger encoder : encoders) {
                int value = encoder.getData();
                // Only the low 16 bits are sent, high byte first: 70000 (0x11170) goes out as
                // 0x11, 0x70.
                sendToCan(1, 0, encoder.getNodeNumber(), 0x1, new byte[]{(byte) (value >>> 8), (byte) value});
            }
        }
    }

    @TaskFunction(name = "sendSpinRelativeEncoder")
    public void sendSpinRelativeEncoder(List<NodeInteger> encoders) {
        if (encoders == null)
            return;

        if (portAvailable()) {
            for (NodeInteger encoder : encoders) {
                int value = encoder.getData();
                // This uses the same two-byte encoding as the absolute encoder; only the code 0x2
                // differs.
                sendToCan(1, 0, encoder.getNodeNumber(), 0x2, new byte[]{(byte) (value >>> 8), (byte) value});
            }
        }
    }

    @TaskFunction(name = "sendSpinAbsoluteSpeed")
    public void sendSpinAbsoluteSpeed(List<NodeInteger> encoders) {
        if (encoders == null)
            return;

        if (portAvailable()) {
            for (NodeInteger encoder : encoders) {
                int value = encoder.getData();
                // This also uses the same encoding, with code 0x4. Values outside 16 bits are
                // truncated.
                sendToCan(1, 0, encoder.getNodeNumber(), 0x4, new byte[]{(byte) (value >>> 8), (byte) value});
            }
        }
    }

    @Override
    public Integer getNodeId() {
        return 0x12;
    }

    @Override
    public Integer maxMsgFrames(Integer msgId) {
        switch (msgId) {
            default:
                return -1;
        }
    }

}
