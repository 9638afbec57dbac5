/*
 * Joystick snapshot holding the axes and buttons arrays as passed; the getters return those same
 * arrays, which is why LogietchF710X passes clones.
 */
package cn.dorvedor.message.sensor;

/**
 * 手柄状态：6 个轴，10 个按键，排列方式见 MCUCanNode
 */
public class MsgJoystick {
    private float[] axes;
    private byte[] buttons;

    public MsgJoystick(float[] axes, byte[] buttons) {
        this.axes = axes;
        this.buttons = buttons;
    }

    public float[] getAxes() {
        return axes;
    }

    public byte[] getButtons() {
        return buttons;
    }
}
