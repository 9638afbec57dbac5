package cn.dorvedor.module.driver.chassis;

import cn.dorvedor.module.driver.chassis.MotionOptimization.Point;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MotionOptimizationTest {
    private final MotionOptimization optimization = new MotionOptimization(1.5, 1, 0.5, 0.0000001, 7);

    @Test
    void pureTurnAsMainPrintsIt() {
        assertEquals("Point{x=0.0, y=0.0, yaw=-0.141}", optimization.optimize(0, -0.141, 0).toString());
    }

    @Test
    void straightTargetWithoutLimitIsReached() {
        assertPoint(1.0, 0, 0, optimization.optimize(1.0, 0, Double.POSITIVE_INFINITY));
    }

    @Test
    void limitedRadiusGivesThePointOnTheAllowedArc() {
        Point point = optimization.optimize(1.0, 0.5, 4.0);
        assertPoint(4 * Math.sin(point.getYaw()), 4 * (1 - Math.cos(point.getYaw())), point.getYaw(), point);
        assertPoint(0.96202264, 0.11740906, 0.24288677, point);

        // the search may narrow to an end on the arc's zero-yaw middle: still a point on the arc
        Point back = optimization.optimize(-2, 1.5, 0.5);
        assertPoint(0.5 * Math.sin(back.getYaw()), 0.5 * (1 - Math.cos(back.getYaw())), back.getYaw(), back);
    }

    private static void assertPoint(double x, double y, double yaw, Point point) {
        assertEquals(x, point.getX(), 1e-6);
        assertEquals(y, point.getY(), 1e-6);
        assertEquals(yaw, point.getYaw(), 1e-6);
    }
}
