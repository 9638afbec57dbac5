package cn.dorvedor.module.tool;

import cn.dorvedor.PtyPair;
import cn.dorvedor.Recorder;
import cn.dorvedor.message.navigation.Msg2DTwist;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Joy2TwistTest {

    /** A Linux joystick event: u32 time, s16 value, u8 type (1 button, 2 axis), u8 number. */
    private static void event(OutputStream pad, int type, int number, int value) throws Exception {
        pad.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putShort((short) value).put((byte) type).put((byte) number).array());
        pad.flush();
    }

    private static void release(OutputStream pad, int button) throws Exception {
        event(pad, 1, button, 1);
        event(pad, 1, button, 0);
    }

    @Test
    void gamepadDrivesTheChassisThroughCmdVel() throws Exception {
        String fifo = Files.createTempDirectory("pad") + "/js0";
        new ProcessBuilder("mkfifo", fifo).start().waitFor();
        try (PtyPair chassis = new PtyPair()) {
            System.setProperty("LogietchF710X.devicePath", fifo);
            System.setProperty("DorvedorProIDriver.portName", chassis.driverPath);
            Joy2Twist.main(new String[0]);
            Recorder recorder = Recorder.of("cmd_vel");
            try (OutputStream pad = new FileOutputStream(new File(fifo))) {
                // left stick up, at the starting line scale 0.2
                event(pad, 2, 1, -32767);
                recorder.<Msg2DTwist>awaitLatest("cmd_vel", twist -> Math.abs(twist.getX() - 0.2) < 1e-6);
                chassis.await(0x55, 0xAA, 0x09, -1, 0x01, 0x00, 8, 0x00, 8);

                release(pad, 3);
                recorder.<Msg2DTwist>awaitLatest("cmd_vel", twist -> Math.abs(twist.getX() - 0.3) < 1e-6);

                release(pad, 5);
                Thread.sleep(300);
                int count = recorder.count("cmd_vel");
                Thread.sleep(300);
                assertEquals(count, recorder.count("cmd_vel"));

                release(pad, 4);
                recorder.await("cmd_vel", count + 2);
            }
        }
    }
}
