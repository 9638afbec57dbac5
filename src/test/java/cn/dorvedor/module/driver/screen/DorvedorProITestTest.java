package cn.dorvedor.module.driver.screen;

import cn.dorvedor.PtyPair;

import org.junit.jupiter.api.Test;

import static cn.dorvedor.PtyPair.withXor;
import static cn.dorvedor.module.driver.screen.USARTDriverTest.command;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DorvedorProITestTest {

    @Test
    void startEventSweepsTheWheelsAndPlotsTheFeedbackUntilStopped() throws Exception {
        try (PtyPair screen = new PtyPair(); PtyPair chassis = new PtyPair()) {
            System.setProperty("USARTDriver.portName", screen.driverPath);
            System.setProperty("DorvedorProITest.portName", chassis.driverPath);
            DorvedorProITest.main(new String[0]);
            screen.await(command("t4.txt=\"已连接\""));

            screen.write(0xFA, 0x55, 0x00, 0x01, 0x01, 0x00, 0xFF, 0xFF, 0xFF);
            // the left wheel sweep: round(32 * sin(pi / 100)) = 1 at its second step
            chassis.await(0x55, 0xAA, 0x09, -1, 0x01, 0x00, 0x01, 0x00, 0x00, 0, 0, 0, 0);

            chassis.write(withXor(0, 0x55, 0xAA, 0x09, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0, 0, 0, 0));
            Thread.sleep(120);
            chassis.write(withXor(0, 0x55, 0xAA, 0x09, 0x02, 0x01, 0x00, 0x05, 0x00, 0x00, 0, 0, 0, 0));
            screen.await(command("add 7,2,50"));
            screen.await(command("add 7,3,50"));
            screen.await(command("n1.val=2"));

            // a frame of length 0 and one of length 0x90 are skipped; the frames after them still count
            chassis.write(0x55, 0xAA, 0x00, 0x03, 0x01, 0x55, 0xAA, 0x90, 0x03, 0x01);
            for (int i = 0; i < 11; i++) {
                chassis.write(withXor(0, 0x55, 0xAA, 0x09, 0x03, 0x01, 0x00, 0x05, 0x00, 0x00, 0, 0, 0, 0));
            }
            screen.await(command("n1.val=13"));

            screen.write(0xFA, 0x55, 0x00, 0x01, 0x01, 0x01, 0xFF, 0xFF, 0xFF);
            screen.await(command("b0.txt=\"开始测试\""));
            Thread.sleep(200);
            chassis.clear();
            Thread.sleep(300);
            assertEquals(0, chassis.count(0x55, 0xAA, 0x09, -1, 0x01));
        }
    }
}
