/*
 * Planar pose with position x, y and heading theta, set once in the constructor and exposed only
 * through getters; no unit is fixed here.
 */
package cn.dorvedor.message.navigation;

/**
 * 平面位姿
 */
public class Msg2DPose {
    private double x;
    private double y;
    private double theta;

    public Msg2DPose(double x, double y, double theta) {
        this.x = x;
        this.y = y;
        this.theta = theta;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getTheta() {
        return theta;
    }
}
