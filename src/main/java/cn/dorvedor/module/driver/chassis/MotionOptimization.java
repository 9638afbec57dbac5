package cn.dorvedor.module.driver.chassis;

import cn.dorvedor.util.Sugar;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a reachable motion (turn in place, straight line, or arc of radius limitR) for the one
 * closest to a requested arc.
 */
public class MotionOptimization {

    private final double pathWeight;
    private final double endpointWeight;
    private final double angleWeight;

    private final double threshold;
    private final int sampleSize;

    public MotionOptimization(double pathWeight, double endpointWeight, double angleWeight, double threshold, int sampleSize) {
        this.pathWeight = pathWeight;
        this.endpointWeight = endpointWeight;
        this.angleWeight = angleWeight;
        this.threshold = threshold;
        this.sampleSize = sampleSize;
    }


    public static void main(String[] args) {
        MotionOptimization optimization = new MotionOptimization(1.5, 1, 0.5, 0.0000001, 7);
        Point point = optimization.optimize(0, -0.141, 0);
        System.out.println(point);
    }

    /**
     * targetDis is the arc length and targetYaw the heading change. limitR 0 allows only rotation
     * in place, and infinite limitR only straight motion.
     */
    public Point optimize(double targetDis, double targetYaw, double limitR) {
        // Returns early because 0/0 would give a NaN radius.
        if (targetDis == 0 && targetYaw == 0) {
            return new Point(0, 0, 0);
        }

        // A zero targetYaw gives an infinite radius, meaning a straight target. A zero targetDis
        // gives radius 0, meaning rotation in place.
        double targetR = targetDis / targetYaw;

        Point targetPoint;
        if (Double.isInfinite(targetR)) {
            targetPoint = new Point(targetDis, 0, 0);
        } else {
            // Endpoint of an arc starting at the origin heading +x. Example: R = 1, yaw π/2 gives
            // (1, 1).
            targetPoint = new Point(targetR * Math.sin(targetYaw), targetR * (1 - Math.cos(targetYaw)), targetYaw);
        }

        Point from = new Point(0, 0, 0);
        Point to = new Point(0, 0, 0);
        if (limitR == 0) {
            to.setYaw(targetYaw);
        } else if (Double.isInfinite(limitR)) {
            to.setX(targetDis);
        } else {
            if (targetYaw == 0) {
                to.setYaw(targetDis / limitR);
                to.setX(limitR * Math.sin(to.getYaw()));
                to.setY(limitR * (1 - Math.cos(to.getYaw())));
            } else {
                // The search bracket spans the limit arc on both sides of the origin; from mirrors
                // to in x and yaw.
                to.setYaw(targetYaw * signumEx(limitR) * signumEx(targetR));
                to.setX(limitR * Math.sin(to.getYaw()));
                to.setY(limitR * (1 - Math.cos(to.getYaw())));
                from.setYaw(-to.getYaw());
                from.setX(-to.getX());
                from.setY(to.getY());
            }
        }

        List<Point> samples = new ArrayList<>();
        int index = -1;
        // Each round keeps the two samples around the best one, shrinking the bracket to 2/(n-1).
        // With 7 samples that is a third per round. With 3 samples the bracket can stay the same
        // size forever.
        while (distance(from, to) >= threshold) {
            samples = interpolationPoint(from, to, sampleSize);
            index = -1;
            double minScore = Double.MAX_VALUE;
            for (int i = 0; i < samples.size(); i++) {
                Point limitPoint = samples.get(i);
                double score = endpointWeight * distanceFromEndpoint(targetPoint, limitPoint) +
                        pathWeight * distanceFromTargetPath(targetR, limitPoint) +
                        angleWeight * distanceFromTargetYaw(targetPoint, limitPoint);
                if (score < minScore) {
                    index = i;
                    minScore = score;
                }
            }
            if (index == 0) {
                from = samples.get(0);
                to = samples.get(1);
            } else if (index == samples.size() - 1) {
                from = samples.get(samples.size() - 2);
                to = samples.get(samples.size() - 1);
            } else {
                from = samples.get(index - 1);
                to = samples.get(index + 1);
            }
        }
        // index stays -1 only when the initial bracket is already within threshold. Then the
        // origin is returned.
        return index == -1 ? new Point(0, 0, 0) : samples.get(index);
    }

    private double signumEx(double data) {
        // Zero counts as positive, so the product used for the yaw is never zero.
        return data >= 0 ? 1d : -1d;
    }

    private double distance(Point p, Point q) {
        // A mixed L1 measure of metres and radians, used only to stop the search.
        return Math.abs(p.getX() - q.getX()) + Math.abs(p.getY() - q.getY()) + Math.abs(p.getYaw() - q.getYaw());
    }

    private List<Point> interpolationPoint(Point from, Point to, int number) {
        if (number <= 2) {
            throw Sugar.makeThrow("The number of interpolation points is %d , which is less than 2", number);
        }

        List<Point> points = new ArrayList<>();
        if (from.getYaw() == 0 && to.getYaw() == 0) {
            for (int i = 0; i < number; i++) {
                points.add(new Point(interpolation(from.getX(), to.getX(), number, i), 0, 0));
            }
            return points;
        }

        if (from.getX() == 0 && to.getX() == 0) {
            for (int i = 0; i < number; i++) {
                points.add(new Point(0, 0, interpolation(from.getYaw(), to.getYaw(), number, i)));
            }
            return points;
        }

        // Radius recovered from one endpoint. The end with yaw 0 is avoided because tan(0) would
        // divide by zero.
        double r = from.getYaw() == 0 ? calR(to) : to.getYaw() == 0 ? calR(from) : (calR(from) + calR(to)) / 2;

        for (int i = 0; i < number; i++) {
            double theta = interpolation(from.getYaw(), to.getYaw(), number, i);
            points.add(new Point(r * Math.sin(theta),r * (1 - Math.cos(theta)),theta));
        }
        return points;
    }

    private double calR(Point p) {
        // Inverts x = r·sinθ, y = r(1 - cosθ): y + x/tanθ = r. Example: (2, 2, π/2) gives 2.
        return p.getY() + p.getX() / Math.tan(p.getYaw());
    }

    private double interpolation(double from, double to, int number, int index) {
        // Index 0 gives from and index number - 1 gives to.
        return from + index * (to - from) / (number - 1);
    }

    private double distanceFromEndpoint(Point target, Point limit) {
        return Math.sqrt(Math.pow(limit.getX() - target.getX(), 2) + Math.pow(limit.getY() - target.getY(), 2));
    }

    private double distanceFromTargetYaw(Point target, Point limit) {
        return Math.abs(limit.getYaw() - target.getYaw());
    }

    private double distanceFromTargetPath(double targetR, Point limit) {
        if (Double.isInfinite(targetR)) {
            return Math.abs(limit.getY());
        }
        // Distance to the target circle centred at (0, targetR) with radius |targetR|.
        return Math.abs(Math.sqrt(Math.pow(limit.getX(), 2) + Math.pow(limit.getY() - targetR, 2)) - Math.abs(targetR));
    }

    public static class Point {
        private double x;
        private double y;
        private double yaw;

        public Point() {
            this.x = 0d;
            this.y = 0d;
            this.yaw = 0d;
        }

        public Point(double x, double y, double yaw) {
            this.x = x;
            this.y = y;
            this.yaw = yaw;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public double getYaw() {
            return yaw;
        }

        public void setYaw(double yaw) {
            this.yaw = yaw;
        }

        @Override
        public String toString() {
            return "Point{" +
                    "x=" + x +
                    ", y=" + y +
                    ", yaw=" + yaw +
                    '}';
        }
    }
}
