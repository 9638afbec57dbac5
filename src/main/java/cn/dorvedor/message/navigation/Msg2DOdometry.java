/*
 * Pairs a planar pose with a planar velocity; both references are stored as given, with only
 * getters exposed, and null is not rejected.
 */
package cn.dorvedor.message.navigation;

/**
 * 里程计：位姿和速度
 */
public class Msg2DOdometry {
    private Msg2DPose pose;
    private Msg2DTwist twist;

    public Msg2DOdometry(Msg2DPose pose, Msg2DTwist twist) {
        this.pose = pose;
        this.twist = twist;
    }

    public Msg2DPose getPose() {
        return pose;
    }

    public Msg2DTwist getTwist() {
        return twist;
    }
}
