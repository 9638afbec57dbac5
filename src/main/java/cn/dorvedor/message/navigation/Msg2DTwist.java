/*
 * Planar velocity: linear x and y plus angular yaw, stored in the constructor and exposed only
 * through getters; no unit is fixed here.
 */
package cn.dorvedor.message.navigation;

/**
 * 平面速度：线速度 x、y，角速度 yaw
 */
public class Msg2DTwist {
    private double x;
    private double y;
    private double yaw;

    public Msg2DTwist(double x, double y, double yaw) {
        this.x = x;
        this.y = y;
        this.yaw = yaw;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getYaw() {
        return yaw;
    }
}
