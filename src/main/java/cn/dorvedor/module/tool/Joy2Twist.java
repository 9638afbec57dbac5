package cn.dorvedor.module.tool;

import cn.dorvedor.core.annotation.InjectMessage;
import cn.dorvedor.core.annotation.SubscribeMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.message.navigation.Msg2DTwist;
import cn.dorvedor.message.sensor.MsgJoystick;
import cn.dorvedor.module.driver.chassis.DorvedorProIDriver;
import cn.dorvedor.module.driver.joystick.LogietchF710X;

import java.util.Arrays;

/**
 * Turns the "joy" messages into "cmd_vel" twists at rate per second. Joystick buttons step, reset
 * and clamp the speed scales and switch sending on or off.
 */
@TaskProperties
public class Joy2Twist extends AbstractTask {

    @InjectMessage(topic = "cmd_vel")
    MessageHandle<Msg2DTwist> twistMessageHandle;

    @InjectMessage(topic = "joy")
    MessageHandle<MsgJoystick> joystickMessageHandle;

    @TaskParameter(name = "maxLineSpeedScale", value = "1.0")
    private double maxLineSpeedScale;

    @TaskParameter(name = "minLineSpeedScale", value = "0.2")
    private double minLineSpeedScale;

    @TaskParameter(name = "lineSpeedChangeStep", value = "0.1")
    private double lineSpeedChangeStep;

    @TaskParameter(name = "maxAngularVelocityScale", value = "1.57")
    private double maxAngularVelocityScale;

    @TaskParameter(name = "minAngularVelocityScale", value = "0.314")
    private double minAngularVelocityScale;

    @TaskParameter(name = "angularVelocityChangeStep", value = "0.314")
    private double angularVelocityChangeStep;

    @TaskParameter(name = "rate", value = "10", event = "calIntervals")
    private int rate;

    private long intervalsTime;

    /**
     * Reads minLineSpeedScale once when the object is built, so later changes to that parameter do
     * not move the current scale.
     */
    private double currentLineSpeedScale = minLineSpeedScale;

    private double currentAngularVelocityScale = minAngularVelocityScale;

    private byte[] lastButtons;

    private boolean sendFlag = true;

    public Joy2Twist(String... name) {
        super(name);
        ServerManager.me().run(this, "sendTwist");
    }

    public static void main(String[] args) {
        ServerManager.me().register(new LogietchF710X());
        ServerManager.me().register(new DorvedorProIDriver());
        ServerManager.me().register(new Joy2Twist());
    }

    @TaskFunction(name = "calIntervals")
    public void calIntervals(int rate) {
        // Whole milliseconds per send: rate 10 gives 100 ms. A rate of 0 throws
        // ArithmeticException, and a rate above 1000 gives 0.
        this.intervalsTime = 1000 / rate;
    }

    @SubscribeMessage(topic = "joy")
    @TaskFunction(name = "changeScale")
    public void changeScale(MsgJoystick msg) {
        byte[] buttons = msg.getButtons();

        // The first message only records the button state and changes nothing.
        if (lastButtons == null) {
            lastButtons = buttons;
        }

        if (Arrays.equals(lastButtons, buttons)) {
            return;
        }

        // A value dropping from the last message means a release, so each button acts once, on
        // release. Buttons 0/2 lower/raise the angular scale, 1/3 the line scale, 4/5 start/stop
        // sending, and 8/9 set both scales to min/max.
        if (buttons[0] < lastButtons[0]) {
            currentAngularVelocityScale = Math.max(currentAngularVelocityScale - angularVelocityChangeStep, minAngularVelocityScale);
        }

        if (buttons[1] < lastButtons[1]) {
            currentLineSpeedScale = Math.max(currentLineSpeedScale - lineSpeedChangeStep, minLineSpeedScale);
        }

        if (buttons[2] < lastButtons[2]) {
            currentAngularVelocityScale = Math.min(currentAngularVelocityScale + angularVelocityChangeStep, maxAngularVelocityScale);
        }

        if (buttons[3] < lastButtons[3]) {
            currentLineSpeedScale = Math.min(currentLineSpeedScale + lineSpeedChangeStep, maxLineSpeedScale);
        }

        if (buttons[4] < lastButtons[4]) {
            sendFlag = true;
        }

        if (buttons[5] < lastButtons[5]) {
            sendFlag = false;
        }

        if (buttons[8] < lastButtons[8]) {
            currentLineSpeedScale = minLineSpeedScale;
            currentAngularVelocityScale = minAngularVelocityScale;
        }

        if (buttons[9] < lastButtons[9]) {
            currentLineSpeedScale = maxLineSpeedScale;
            currentAngularVelocityScale = maxAngularVelocityScale;
        }

        lastButtons = buttons;
    }

    @TaskFunction(name = "sendTwist")
    public void sendTwist() {
        if (sendFlag) {
            MsgJoystick joystick = joystickMessageHandle.getFirstData();
            if (joystick != null) {
                float[] axes = joystick.getAxes();
                double vx, vyaw;
                // Axes 0 and 1 win whenever either is non-zero; otherwise axes 2 and 3 drive the
                // twist.
                if (axes[0] == 0 && axes[1] == 0) {
                    vx = axes[2] * currentLineSpeedScale;
                    vyaw = axes[3] * currentAngularVelocityScale;
                } else {
                    vx = axes[0] * currentLineSpeedScale;
                    vyaw = axes[1] * currentAngularVelocityScale;
                }
                twistMessageHandle.pushSubData(new Msg2DTwist(vx, 0, vyaw));
            }
            else {
                // Until any joystick data exists, a zero twist is published at the same rate.
                twistMessageHandle.pushSubData(new Msg2DTwist(0.0, 0.0, 0.0));
            }
        }
        // Rescheduled even while sending is off, so button 4 resumes output without a restart.
        ServerManager.me().delayRun(this, intervalsTime, "sendTwist");
    }

}
