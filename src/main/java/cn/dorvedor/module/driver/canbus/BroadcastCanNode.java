package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskProperties;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Node id 63. It only requests status, with no payload, node number 15 and message 0x80.
 */
@TaskProperties(name = "BroadcastCanNode")
public class BroadcastCanNode extends AbstractCanNode {
    public BroadcastCanNode(SerialPort port, String... name) {
        super(port, name);
        System.err.println("Broadcast INIT!");
    }

    /**
     * 获取驱动板的状态
     */
    @TaskFunction(name = "requireStatus")
    public void requireStatus() {
        if (portAvailable()) {
            sendToCan(
                    0,
                    0,
                    15,
                    0x80,
                    new byte[]{});
        }
    }

    @Override
    public Integer getNodeId() {
        return 63;
    }

    @Override
    public Integer maxMsgFrames(Integer msgId) {
        switch (msgId) {
            default:
                return -1;
        }
    }
}
