package cn.dorvedor.module.test;

import cn.dorvedor.core.annotation.FilterMessage;
import cn.dorvedor.core.annotation.FilterTask;
import cn.dorvedor.core.annotation.SubscribeMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.core.server.message.MessageSource;
import cn.dorvedor.core.server.message.MessageSourceType;
import cn.dorvedor.module.driver.canbus.BroadcastCanNode;
import cn.dorvedor.module.driver.canbus.CanbusDriver;
import cn.dorvedor.module.driver.canbus.ECUCanNode;
import cn.dorvedor.module.driver.canbus.TCUCanNode;
import cn.dorvedor.module.driver.canbus.msg.NodeInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Once all three CAN nodes are registered, polls each on its own timer and prints the gap between
 * messages on every "can_" topic.
 */
@TaskProperties(name = "CanbusTestTask")
public class CanbusTestTask extends AbstractTask {

    @TaskParameter(name = "spinInterval", value = "5000000")
    private int spinInterval;

    @TaskParameter(name = "motionInterval", value = "5000000")
    private int motionInterval;

    @TaskParameter(name = "statusInterval", value = "50")
    private int statusInterval;

    private ECUCanNode ecuCanNode;
    private TCUCanNode tcuCanNode;
    private BroadcastCanNode broadcastCanNode;

    private Map<String, Long> topicLastTime = new HashMap<>();

    public CanbusTestTask(String... name) {
        super(name);
    }

    @FilterTask
    @TaskFunction(name = "loadDependency")
    public void loadDependency(AbstractTask task) {
        // Called for every registered task. Exact class equality means subclasses of the nodes are
        // not taken.
        if (ecuCanNode == null || tcuCanNode == null || broadcastCanNode == null) {
            if (task.getClass().equals(ECUCanNode.class)) {
                ecuCanNode = (ECUCanNode) task;
            }
            else if (task.getClass().equals(TCUCanNode.class)) {
                tcuCanNode = (TCUCanNode) task;
            }
            else if (task.getClass().equals(BroadcastCanNode.class)) {
                broadcastCanNode = (BroadcastCanNode) task;
            }

            if (ecuCanNode != null && tcuCanNode != null && broadcastCanNode != null) {
                ServerManager.me().run(this, "askSpinTimer");
                ServerManager.me().run(this, "askMotionTimer");
                ServerManager.me().run(this, "askStatusTimer");
                // The callback is removed once all three nodes are found, so the timers are
                // started only once.
                ServerManager.me().removeRegisterTaskCallback(this, "loadDependency");
            }
        }
    }

    @FilterMessage
    @TaskFunction(name = "bindTopic")
    public void bindTopic(MessageHandle handle) {
        if (handle.getTopic().startsWith("can_")) {
            // Every topic starting with "can_" is logged through logData from the RAM source.
            handle.addCallback(this, "logData", MessageSourceType.RAM);
        }
    }

    @TaskFunction(name = "logData")
    public void logData(Integer msg, MessageSource source){
        String topic = source.getTopic();
        Long now = System.currentTimeMillis();
        if (topicLastTime.containsKey(topic)) {
            // Prints milliseconds since the previous message on the same topic. The first message
            // on a topic only records its time.
            System.out.println(String.format("%-20s : %-10d", topic, now - topicLastTime.get(topic)));
        }
        topicLastTime.put(topic, now);
    }

    @TaskFunction(name = "askSpinTimer")
    public void askSpinTimer() {
        ServerManager.me().run(tcuCanNode, "requireSpinEncoder");
        asyncRunDelay("askSpinTimer", spinInterval);
    }

    @TaskFunction(name = "askMotionTimer")
    public void askMotionTimer() {
        ServerManager.me().run(ecuCanNode, "requireMotionEncoder");
        asyncRunDelay("askMotionTimer", motionInterval);
    }

    @TaskFunction(name = "askStatusTimer")
    public void askStatusTimer() {
        ServerManager.me().run(broadcastCanNode, "requireStatus");
        asyncRunDelay("askStatusTimer", statusInterval);
    }

    @SubscribeMessage(topic = "can_spin_encoder_0")
    @TaskFunction(name = "sendSpeed")
    public void sendSpeed(Integer msg){
        // Every reading on can_spin_encoder_0 sends both commands. Double-brace initialisation
        // builds an anonymous ArrayList subclass per call.
        ServerManager.me().run(ecuCanNode, "sendMotionSpeed", new ArrayList<NodeInteger>(){{
            add(new NodeInteger(0, 0));
            add(new NodeInteger(1, 0));
        }});
        ServerManager.me().run(tcuCanNode, "sendSpinAbsoluteEncoder", new ArrayList<NodeInteger>(){{
            add(new NodeInteger(0, 0));
        }});
    }

    public static void main(String[] args) {
        ServerManager.me().register(new CanbusDriver());
        ServerManager.me().register(new CanbusTestTask());
    }
}
