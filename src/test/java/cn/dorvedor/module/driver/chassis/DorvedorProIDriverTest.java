package cn.dorvedor.module.driver.chassis;

import cn.dorvedor.PtyPair;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.message.navigation.Msg2DOdometry;
import cn.dorvedor.message.navigation.Msg2DTwist;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static cn.dorvedor.PtyPair.withXor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DorvedorProIDriverTest {
    // default parameters: 1.0 * 1600 / (PI * 0.25 * 50) pulses per 20 ms at 1 m/s
    private static final double PULSES = 1600 / (Math.PI * 0.25 * 50);

    /** A chassis frame 55 AA len seq msgId params..., with its XOR. */
    static int[] chassisFrame(int msgId, int... params) {
        int[] frame = new int[params.length + 5];
        frame[0] = 0x55;
        frame[1] = 0xAA;
        frame[2] = params.length + 1;
        frame[3] = 7;
        frame[4] = msgId;
        System.arraycopy(params, 0, frame, 5, params.length);
        return withXor(0, frame);
    }

    @Test
    void twistsBecomeVelocityFramesFeedbackBecomesOdometryErrorsAreReset() throws Exception {
        try (PtyPair board = new PtyPair()) {
            System.setProperty("DorvedorProIDriver.portName", board.driverPath);
            ServerManager.me().register(new DorvedorProIDriver());
            MessageHandle<Msg2DTwist> cmdVel = ServerManager.me().getOrCreateMessageHandle("cmd_vel", null);

            // left (0.5 - 0.8 * 0.5 / 2) * 40.74 = 12.2, right (0.5 + 0.2) * 40.74 = 28.5
            cmdVel.pushSubData(new Msg2DTwist(0.5, 0, 0.5));
            int at = board.await(0x55, 0xAA, 0x09, -1, 0x01, 0x00, 12, 0x00, 29, 0, 0, 0, 0);
            byte[] frame = board.received();
            byte xor = 0;
            for (int i = at; i < at + 13; i++) {
                xor ^= frame[i];
            }
            assertEquals(xor, frame[at + 13]);
            // past maximumEncoding (32) both wheels are scaled down together: 1.5 m/s, 1 rad/s gives 44.8 and 77.4
            cmdVel.pushSubData(new Msg2DTwist(1.5, 0, 1));
            board.await(0x55, 0xAA, 0x09, -1, 0x01, 0x00, 19, 0x00, 32, 0, 0, 0, 0);

            // the left encoder wraps from 65530 to 14: +20; the right goes from 100 to 140: +40
            board.write(chassisFrame(0x01, 0xFF, 0xFA, 0x00, 100, 0, 0, 0, 0));
            Thread.sleep(120);
            board.write(chassisFrame(0x01, 0x00, 14, 0x00, 140, 0, 0, 0, 0));
            MessageHandle<Msg2DOdometry> odom = ServerManager.me().getOrCreateMessageHandle("odom", null);
            for (int i = 0; i < 100 && odom.getFirstData() == null; i++) {
                Thread.sleep(20);
            }
            double theta = 20 / (PULSES * 50 * 0.8);
            double distance = 60 / (PULSES * 50 * 2);
            Msg2DOdometry odometry = odom.getFirstData();
            assertEquals(theta, odometry.getPose().getTheta(), 1e-9);
            assertEquals(Math.cos(theta) * distance, odometry.getPose().getX(), 1e-9);
            assertEquals(Math.sin(theta) * distance, odometry.getPose().getY(), 1e-9);
            assertTrue(odometry.getTwist().getX() > 0);
            assertEquals(distance / theta, odometry.getTwist().getX() / odometry.getTwist().getYaw(), 1e-9);

            // a frame whose params arrive over several reads still counts: +20 and +40 again
            int[] split = chassisFrame(0x01, 0x00, 34, 0x00, 180, 0, 0, 0, 0);
            for (int[] part : new int[][]{{0, 5}, {5, 6}, {6, 14}}) {
                Thread.sleep(120);
                board.write(Arrays.copyOfRange(split, part[0], part[1]));
            }
            for (int i = 0; i < 100 && odom.getFirstData() == odometry; i++) {
                Thread.sleep(20);
            }
            assertEquals(2 * theta, odom.getFirstData().getPose().getTheta(), 1e-9);

            board.write(chassisFrame(0xFF, 0x01));
            board.await(0x55, 0xAA, 0x02, -1, 0x05, 0x00);
        }
    }
}
