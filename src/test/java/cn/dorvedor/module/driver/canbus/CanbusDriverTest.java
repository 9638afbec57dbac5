package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.PtyPair;
import cn.dorvedor.Recorder;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.message.sensor.MsgJoystick;
import cn.dorvedor.module.driver.canbus.msg.NodeInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class CanbusDriverTest {
    private static PtyPair board;

    @BeforeAll
    static void startDriver() throws Exception {
        board = new PtyPair();
        // Set before main so the driver opens the program's end of the pty pair.
        System.setProperty("CanbusDriver.portName", board.driverPath);
        CanbusDriver.main(new String[0]);
        // Nodes appear asynchronously, and each gets up to 100 × 50 ms = 5 s.
        for (String node : List.of("BroadcastCanNode", "ECUCanNode", "MCUCanNode", "TCUCanNode", "VCUCanNode")) {
            for (int i = 0; i < 100 && ServerManager.me().getTaskByName(node) == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(ServerManager.me().getTaskByName(node), node);
        }
    }

    @AfterAll
    static void closeBoard() {
        board.close();
    }

    /** The frame's bytes followed by their checksum: the XOR of all but the 0xFE header. */
    static int[] frame(int... bytes) {
        // For example, frame(0xFE, 0x03, 0xFF, 0x80, 0x00) appends 03 ^ FF ^ 80 ^ 00 = 0x7C, the
        // byte awaited in nodeCommandsWriteTheirFrames.
        return PtyPair.withXor(1, bytes);
    }

    @Test
    void framesReachTheirNodesTopics() throws Exception {
        Recorder recorder = Recorder.of("can_motion_speed_0", "can_spin_encoder_0", "can_joy_0", "can_vehicle_status_1");
        // FF FF FE D4 read as a big-endian 32-bit int is -300, the value asserted below.
        board.write(frame(0xFE, 0x21, 0x10, 0x05, 0x00, 0xFF, 0xFF, 0xFE, 0xD4, 0, 0, 0, 0));
        // FF 38 read as a signed 16-bit value is -200.
        board.write(frame(0xFE, 0x21, 0x20, 0x03, 0x00, 0xFF, 0x38, 0, 0, 0, 0, 0, 0));
        board.write(frame(0xFE, 0x21, 0x30, 0x01, 0x00, 0x05, 0x90, 0x01, 0x00, 0x80, 0x7F, 0x00, 0x00));
        board.write(frame(0xFE, 0x21, 0x01, 0x80, 0x00, 0, 0, 0x12, 0x34, 0, 0, 0, 0));

        assertEquals(List.of(-300), recorder.await("can_motion_speed_0", 1));
        assertEquals(List.of(-200), recorder.await("can_spin_encoder_0", 1));
        assertEquals(List.of(0x1234), recorder.await("can_vehicle_status_1", 1));
        MsgJoystick joystick = recorder.<MsgJoystick>await("can_joy_0", 1).get(0);
        assertArrayEquals(new float[]{1, 1, 1, 1, 0, 0}, joystick.getAxes(), 1e-6f);
        assertArrayEquals(new byte[]{0, 1, 0, 1, 0, 0, 1, 0, 0, 0}, joystick.getButtons());
    }

    @Test
    void parserSkipsNoiseAndBadFramesAndJoinsSplitOnes() throws Exception {
        Recorder recorder = Recorder.of("can_vehicle_status_0");
        // Noise before the first header must be skipped.
        board.write(0x00, 0x13, 0x37);
        board.write(frame(0xFE, 0x21, 0x00, 0x80, 0x00, 0, 0, 0, 1, 0, 0, 0, 0));
        int[] bad = frame(0xFE, 0x21, 0x00, 0x80, 0x00, 0, 0, 0, 2, 0, 0, 0, 0);
        // Index 13 is the checksum byte. Flipping it makes this frame fail its check, so value 2
        // never arrives.
        bad[13] ^= 0xFF;
        board.write(bad);
        board.write(frame(0xFE, 0x21, 0x00, 0x80, 0x00, 0, 0, 0, 3, 0, 0, 0, 0));
        int[] split = frame(0xFE, 0x21, 0x00, 0x80, 0x00, 0, 0, 0, 4, 0, 0, 0, 0);
        // Split after 6 bytes with a pause between, so the parser must join the halves into value
        // 4.
        board.write(Arrays.copyOfRange(split, 0, 6));
        Thread.sleep(50);
        board.write(Arrays.copyOfRange(split, 6, split.length));
        // a frame without payload is ignored by the node
        board.write(frame(0xFE, 0x01, 0x00, 0x80, 0x00));
        board.write(frame(0xFE, 0x21, 0x00, 0x80, 0x00, 0, 0, 0, 5, 0, 0, 0, 0));

        assertEquals(List.of(1, 3, 4, 5), recorder.await("can_vehicle_status_0", 4));
        // Gives stray frames time to arrive, then checks there are still exactly 4.
        Thread.sleep(100);
        assertEquals(4, recorder.await("can_vehicle_status_0", 4).size());
    }

    /** A node whose message 9 comes in two frames. */
    @TaskProperties(name = "TwoFrameNode")
    public static class TwoFrameNode extends AbstractCanNode {
        final List<List<Integer>> messages = new CopyOnWriteArrayList<>();

        public TwoFrameNode() {
            super(null);
        }

        @TaskFunction(name = "parseMsg9")
        public void parseMsg9(List<CanParseItem> items) {
            messages.add(items.stream().map(item -> (int) item.getPayload()[0]).toList());
        }

        @Override
        public Integer getNodeId() {
            return 50;
        }

        @Override
        public Integer maxMsgFrames(Integer msgId) {
            return 2;
        }
    }

    @Test
    void aLostFrameDropsOnlyItsOwnMessage() throws Exception {
        TwoFrameNode node = new TwoFrameNode();
        // frame 2 of the first message is lost; the next message still joins its own two frames
        for (int[] frame : new int[][]{{1, 1}, {1, 2}, {2, 3}}) {
            CanParseItem item = new CanParseItem(1, 0, 50, 0, 9, frame[0]);
            item.getPayload()[0] = (byte) frame[1];
            // A second frame 1 before any frame 2 restarts the message. Payload 1 is dropped, and
            // 2 and 3 make up the one message.
            node.receiveFromCan(item);
        }
        // Polls up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && node.messages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of(List.of(2, 3)), node.messages);
    }

    @Test
    void nodeCommandsWriteTheirFrames() throws Exception {
        // Cleared before each command, so index 0 means the awaited frame is the first thing
        // written since.
        board.clear();
        ServerManager.me().run(ServerManager.me().getTaskByName("BroadcastCanNode"), "requireStatus");
        assertEquals(0, board.await(0xFE, 0x03, 0xFF, 0x80, 0x00, 0x7C));
        board.clear();
        ServerManager.me().run(ServerManager.me().getTaskByName("ECUCanNode"), "sendMotionSpeed", List.of(new NodeInteger(1, 300)));
        // 300 goes out as 01 2C. The checksum is the XOR of every byte after FE: 0x1C.
        assertEquals(0, board.await(0xFE, 0x21, 0x11, 0x01, 0x00, 0x00, 0x00, 0x01, 0x2C, 0, 0, 0, 0, 0x1C));
        board.clear();
        ServerManager.me().run(ServerManager.me().getTaskByName("TCUCanNode"), "sendSpinAbsoluteEncoder", List.of(new NodeInteger(0, -200)));
        // -200 goes out as FF 38, the same bytes read as -200 in framesReachTheirNodesTopics, with
        // checksum 0xC7.
        assertEquals(0, board.await(0xFE, 0x21, 0x20, 0x01, 0x00, 0xFF, 0x38, 0, 0, 0, 0, 0, 0, 0xC7));
    }
}
