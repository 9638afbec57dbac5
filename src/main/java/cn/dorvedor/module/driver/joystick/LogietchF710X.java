/*
 * Driver task that reads Linux joystick events from a device file and republishes the whole pad
 * state on the joy topic after every event. The super call configures devicePath and injects
 * joyHandle, then the constructor asks ServerManager to run the read function. read loops,
 * decoding 8-byte events into the shared axes and buttons arrays; when the stream ends or fails it
 * schedules itself again after one second, so the device can go away and come back.
 */
package cn.dorvedor.module.driver.joystick;

import cn.dorvedor.core.annotation.InjectMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.message.sensor.MsgJoystick;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 罗技 F710 手柄驱动（X 模式），读取 Linux 手柄设备，按 D 模式的顺序（与 MCUCanNode 相同）发布到 joy
 */
@TaskProperties(name = "LogietchF710X")
public class LogietchF710X extends AbstractTask {
    private static final int TYPE_BUTTON = 0x01;
    private static final int TYPE_AXIS = 0x02;
    /**
     * Flag ORed into the type byte of initial-state events; it is masked off so those events are
     * handled like live ones.
     */
    private static final int TYPE_INIT = 0x80;
    // 设备的按键号、轴号 -> MsgJoystick 中的位置；-1 为扳机，当作按键
    private static final int[] BUTTON_INDEX = {1, 2, 0, 3, 4, 5, 8, 9};
    /**
     * Device axes 2 and 5 are the triggers, handled as buttons 6 and 7 before this table is
     * consulted, so their -1 entries are never read.
     */
    private static final int[] AXIS_INDEX = {3, 2, -1, 5, 4, -1, 1, 0};

    /**
     * The default path can be overridden by the system property LogietchF710X.devicePath.
     */
    @TaskParameter(name = "devicePath", value = "/dev/input/js0")
    private String devicePath;

    @InjectMessage(topic = "joy")
    private MessageHandle<MsgJoystick> joyHandle;

    /**
     * Current pad state, kept across events so each published message carries every axis and
     * button, not just the one that changed.
     */
    private float[] axes = new float[6];
    private byte[] buttons = new byte[10];

    public LogietchF710X(String... name) {
        super(name);
        // Queues the first read by its task function name.
        ServerManager.me().run(this, "read");
    }

    /**
     * 打开设备并一直读取事件，设备不存在或被关闭时每秒重试
     */
    @TaskFunction(name = "read")
    public void read() {
        // try-with-resources closes the device on every exit path before the retry is scheduled.
        try (DataInputStream in = new DataInputStream(new FileInputStream(devicePath))) {
            byte[] event = new byte[8];
            while (true) {
                // readFully blocks until all 8 bytes arrive and throws EOFException when the
                // stream ends.
                in.readFully(event);
                ByteBuffer bb = ByteBuffer.wrap(event).order(ByteOrder.LITTLE_ENDIAN);
                // Skips the 4-byte event timestamp; only value, type and number are used.
                bb.getInt();
                short value = bb.getShort();
                int type = (bb.get() & 0xFF) & ~TYPE_INIT;
                int number = bb.get() & 0xFF;
                // Device buttons 0 to 7 are remapped and higher numbers ignored, e.g. device
                // button 2 with value 1 sets buttons[0] to 1.
                if (type == TYPE_BUTTON && number < BUTTON_INDEX.length) {
                    buttons[BUTTON_INDEX[number]] = (byte) (value == 0 ? 0 : 1);
                } else if (type == TYPE_AXIS && number == 2) {
                    // Trigger axes become digital: any positive value counts as pressed, zero or
                    // negative as released.
                    buttons[6] = (byte) (value > 0 ? 1 : 0);
                } else if (type == TYPE_AXIS && number == 5) {
                    buttons[7] = (byte) (value > 0 ? 1 : 0);
                } else if (type == TYPE_AXIS && number < AXIS_INDEX.length) {
                    // The sign is flipped and scaled to about -1..1, e.g. value -32767 on device
                    // axis 1 stores 1.0 in axes[2].
                    axes[AXIS_INDEX[number]] = -value / 32767f;
                }
                // Clones give each message its own arrays, since MsgJoystick keeps references and
                // later events keep changing these.
                joyHandle.pushSubData(new MsgJoystick(axes.clone(), buttons.clone()));
            }
        } catch (EOFException e) {
            System.out.println("joystick closed! " + devicePath);
        } catch (IOException e) {
            System.out.println("joystick retry! " + devicePath);
        }
        // Reached after EOF or IOException, and reschedules read 1000 ms later, which forms the
        // retry loop.
        ServerManager.me().run(this, 1000L, "read");
    }
}
