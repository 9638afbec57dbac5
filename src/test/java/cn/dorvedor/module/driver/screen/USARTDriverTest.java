package cn.dorvedor.module.driver.screen;

import cn.dorvedor.PtyPair;
import cn.dorvedor.Recorder;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;

import org.junit.jupiter.api.Test;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class USARTDriverTest {

    /** A screen command as the screen receives it: GB2312 text, then FF FF FF. */
    static int[] command(String text) {
        byte[] bytes = text.getBytes(Charset.forName("GB2312"));
        int[] command = new int[bytes.length + 3];
        for (int i = 0; i < bytes.length; i++) {
            command[i] = bytes[i];
        }
        Arrays.fill(command, bytes.length, command.length, 0xFF);
        return command;
    }

    @Test
    void framesBecomeScreenEventsAndCommandsAreWritten() throws Exception {
        try (PtyPair screen = new PtyPair()) {
            System.setProperty("USARTDriver.portName", screen.driverPath);
            USARTDriver.main(new String[0]);
            AbstractTask driver = ServerManager.me().getTaskByName("USARTDriver");
            for (int i = 0; i < 100 && !(boolean) ServerManager.me().getConfig(driver, "connected"); i++) {
                Thread.sleep(20);
            }
            assertEquals(true, ServerManager.me().getConfig(driver, "connected"));
            Recorder recorder = Recorder.of("_screen_event");

            // noise and a lone first header byte are skipped; a frame split over two reads still parses
            screen.write(0x00, 0xFA, 0x00, 0xFA, 0x55, 0x00, 0x01, 0x02, 0x07, 0x08, 0xFF, 0xFF, 0xFF);
            screen.write(0xFA, 0x55, 0x01, 0x02, 0x01);
            Thread.sleep(250);
            screen.write(0x09, 0xFF, 0xFF, 0xFF);
            List<ScreenEvent> events = recorder.await("_screen_event", 2);
            assertEquals(List.of(0, 1, 2), List.of(events.get(0).getPageId(), events.get(0).getMsgId(), events.get(0).getMsgLength()));
            assertArrayEquals(new byte[]{7, 8}, events.get(0).getPayload());
            assertEquals(List.of(1, 2, 1), List.of(events.get(1).getPageId(), events.get(1).getMsgId(), events.get(1).getMsgLength()));
            assertArrayEquals(new byte[]{9}, events.get(1).getPayload());

            // payload and trailer each over several short reads
            for (int[] part : new int[][]{{0xFA, 0x55, 0x01, 0x03, 0x03}, {0x0A}, {0x0B, 0x0C}, {0xFF}, {0xFF, 0xFF}}) {
                screen.write(part);
                Thread.sleep(250);
            }
            assertArrayEquals(new byte[]{10, 11, 12}, recorder.<ScreenEvent>await("_screen_event", 3).get(2).getPayload());

            ServerManager.me().run(driver, "runCommand", "t0.txt=\"你好\"");
            assertEquals(0, screen.await(command("t0.txt=\"你好\"")));
        }
    }
}
