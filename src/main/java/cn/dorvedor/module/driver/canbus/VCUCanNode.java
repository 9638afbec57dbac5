package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.message.MessageHandle;

import com.fazecast.jSerialComm.SerialPort;

import java.util.List;

@TaskProperties(name = "VCUCanNode")
public class VCUCanNode extends AbstractCanNode {

    @TaskParameter(name = "vehicleStatusPrefix", value = "can_vehicle_status_")
    private String vehicleStatusPrefix;

    public VCUCanNode(SerialPort port, String... name) {
        super(port, name);
        System.err.println("VCU INIT!");
    }

    @TaskFunction(name = "parseMsg128")
    public void parseVehicleStatus(List<CanParseItem> items) {
        // Only the first item of the list is decoded. Its topic is the prefix plus its node
        // number, for example can_vehicle_status_2.
        CanParseItem item = items.get(0);

        if (isNoPayloadFrame(item)) {
            return;
        }

        // 发送数据
        MessageHandle<Integer> msgHandle = getMessageHandle(vehicleStatusPrefix + item.getNodeNumber(), Integer.class);
        // Bytes 2 and 3 form an unsigned big-endian value, so 0x00, 0xFF gives 255. The payload
        // needs at least 4 bytes.
        int data = (item.getPayload()[2] & 0xff) << 8 | (item.getPayload()[3] & 0xff);
        msgHandle.pushSubData(data);
    }

    @Override
    public Integer getNodeId() {
        return 0x10;
    }

    @Override
    public Integer maxMsgFrames(Integer msgId) {
        switch (msgId) {
            default:
                return -1;
        }
    }

}
