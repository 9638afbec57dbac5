package cn.dorvedor.module.driver.screen;

import cn.dorvedor.core.annotation.SubscribeMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.Setup;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.module.driver.chassis.DriverUtil;
import cn.dorvedor.util.Strings;
import cn.dorvedor.util.Unsigned;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TaskProperties(name = "DorvedorProITest")
public class DorvedorProITest extends AbstractTask {
    /**
     * Parser states in frame order: 0x55, 0xAA, length, seq, msgId, params, XOR check.
     */
    private enum ParseType {
        HEADER1, HEADER2, LENGTH, SEQ, MSGID, PARAMS, CHECK
    }

    @TaskParameter(name = "portName", value = "")
    private String portName;
    @TaskParameter(name = "baudRate", value = "115200")
    private int baudRate;

    private int totalCount = 200;
    private int amplitude = 32;

    private SerialPort port;
    private boolean screenConnected = false;
    private boolean chassisConnected = false;

    private AbstractTask screenDriver;

    private byte[] parseBuffer;
    /**
     * pointIndex is the next byte to read. parseIndex is the start of the frame being parsed, and
     * the resync point on failure.
     */
    private int pointIndex;
    private int parseIndex;
    private ParseType parseStatus;
    private ParseItem parseItem;

    private boolean testStart = false;
    private int leftSend = 0;
    private int rightSend = 0;
    private boolean odomStartFlag;
    private int currentLeft;
    private int currentRight;
    private int deltaLeft;
    private int deltaRight;
    private double lastTime;

    private int startTime = 0;
    private int failNum = 0;
    private int successNum = 0;

    public static void main(String[] args) {
        ServerManager.setSetup(new Setup() {
            @Override
            public void start() {

            }

            @Override
            public void stop() {

            }
        });
        ServerManager.me().register(new USARTDriver());
        ServerManager.me().register(new DorvedorProITest());
    }

    /**
     * Construction itself schedules the screen check, so registering the task is enough to start
     * the whole connect chain.
     */
    public DorvedorProITest(String... name) {
        super(name);
        ServerManager.me().run(this, "checkScreenConnect");
    }


    @TaskFunction(name = "checkScreenConnect")
    public void checkScreenConnect() {
        // Polls once per second until the USARTDriver task is registered and reports connected.
        // Only then does init run.
        screenDriver = ServerManager.me().getTaskByName("USARTDriver");
        if (screenDriver != null) {
            screenConnected = (boolean) ServerManager.me().getConfig(screenDriver, "connected");
            if (screenConnected) {
                ServerManager.me().run(this, "init");
                return;
            }
        }
        ServerManager.me().run(this, 1000L, "checkScreenConnect");
    }

    @TaskFunction(name = "init")
    public void init() {
        // Resets the parser to an empty buffer waiting for the first header byte, so no partial
        // frame survives a reconnect.
        this.parseBuffer = new byte[]{};
        this.pointIndex = 0;
        this.parseIndex = 0;
        this.parseStatus = ParseType.HEADER1;

        chassisConnected = false;
        testStart = false;
        leftSend = 0;
        rightSend = 0;
        // Makes the next velocity frame a new odometry baseline, so deltas never span a
        // disconnect.
        odomStartFlag = true;
        ServerManager.me().run(this, "chassisConnect");
    }

    @TaskFunction(name = "chassisConnect")
    public void chassisConnect() {
        // Repeated scheduling must not reopen a port that is already open.
        if (this.port != null && this.port.isOpen()) {
            return;
        }

        String pName;
        // A configured portName takes precedence over auto-detection.
        if (Strings.isNotBlank(this.portName)) {
            pName = this.portName;
        } else {
            pName = findPort();
        }

        if (Strings.isNotBlank(pName)) {
            this.port = SerialPort.getCommPort(pName);
            this.port.setBaudRate(this.baudRate);
            if (this.port.openPort()) {
                chassisConnected = true;
                ServerManager.me().run(this.screenDriver, "runCommand", "t4.txt=\"已连接\"");
                ServerManager.me().run(this, "parseData");
                return;
            }
        }
        System.out.println("dorvedor pro1 retry!");
        ServerManager.me().run(this.screenDriver, "runCommand", "t4.txt=\"未连接\"");
        // Retry every second, keeping the screen label at the not-connected state meanwhile.
        ServerManager.me().run(this, 1000L, "chassisConnect");
    }

    @TaskFunction(name = "parseData")
    public void parseData() {
        if (this.port.isOpen()) {
            if (updateBuffer()) {
                boolean continueFlag = true;
                while (this.pointIndex < this.parseBuffer.length && continueFlag) {
                    switch (this.parseStatus) {
                        case HEADER1:
                            this.parseItem = new ParseItem();
                            // Each failed or finished attempt restarts here, so a fresh ParseItem
                            // is made and its XOR check starts from zero.
                            if (this.parseBuffer[this.pointIndex++] == (byte) 0x55) {
                                parseItem.checksum((byte) 0x55);
                                this.parseStatus = ParseType.HEADER2;
                            } else {
                                failNum++;
                                // Resync: drop only the first byte of the failed frame start and
                                // rescan from the next one, so a real header inside discarded
                                // bytes is still found.
                                this.pointIndex = ++this.parseIndex;
                                this.parseStatus = ParseType.HEADER1;
                            }
                            break;
                        case HEADER2:
                            if (this.parseBuffer[this.pointIndex++] == (byte) 0xAA) {
                                parseItem.checksum((byte) 0xAA);
                                this.parseStatus = ParseType.LENGTH;
                            } else {
                                failNum++;
                                this.pointIndex = ++this.parseIndex;
                                this.parseStatus = ParseType.HEADER1;
                            }
                            break;
                        case LENGTH:
                            parseItem.setPayloadLength(Unsigned.unsignedByte2int(this.parseBuffer[this.pointIndex++]));
                            if (parseItem.getPayloadLength() == 0) {
                                failNum++;
                                this.pointIndex = ++this.parseIndex;
                                this.parseStatus = ParseType.HEADER1;
                                break;
                            }
                            parseItem.checksum(Unsigned.int2UnsignedByte(parseItem.getPayloadLength()));
                            this.parseStatus = ParseType.SEQ;
                            // A frame needs seq, payloadLength bytes (msgId plus params) and the
                            // check byte after the length, so payloadLength + 2 bytes. If fewer
                            // are buffered, the loop stops and resumes from the SEQ state once
                            // more bytes arrive.
                            if (this.parseBuffer.length - this.pointIndex < (parseItem.getPayloadLength() + 2)) {
                                continueFlag = false;
                            }
                            break;
                        case SEQ:
                            parseItem.setSeq(this.parseBuffer[this.pointIndex++]);
                            parseItem.checksum(parseItem.getSeq());
                            this.parseStatus = ParseType.MSGID;
                            break;
                        case MSGID:
                            parseItem.setMsgId(this.parseBuffer[this.pointIndex++]);
                            if (DriverUtil.MSG_IDS.contains(parseItem.getMsgId())) {
                                parseItem.checksum(parseItem.getMsgId());
                                this.parseStatus = ParseType.PARAMS;
                            } else {
                                // An unknown msgId resyncs like a bad header but is not counted in
                                // failNum.
                                this.pointIndex = ++this.parseIndex;
                                this.parseStatus = ParseType.HEADER1;
                            }
                            break;
                        case PARAMS:
                            // Params are payloadLength - 1 bytes because msgId is counted in the
                            // length. Wait for more data without changing state.
                            if (this.parseBuffer.length - this.pointIndex < parseItem.getPayloadLength() - 1) {
                                continueFlag = false;
                                break;
                            }
                            parseItem.setParam(Arrays.copyOfRange(this.parseBuffer, this.pointIndex, this.pointIndex + parseItem.getPayloadLength() - 1));
                            this.pointIndex += parseItem.getPayloadLength() - 1;
                            parseItem.checksum(parseItem.getParam());
                            this.parseStatus = ParseType.CHECK;
                            break;
                        case CHECK:
                            // The XOR covers every byte from 0x55 through the last param, so a
                            // valid frame's trailing byte equals the running check.
                            if (parseItem.getCheck() == this.parseBuffer[this.pointIndex++]) {
                                // Marks the whole frame as consumed. updateBuffer drops everything
                                // before parseIndex on the next read.
                                this.parseIndex = this.pointIndex;
                                successNum++;
                                distributeMessage(parseItem);
                            } else {
                                failNum++;
                                this.pointIndex = ++this.parseIndex;
                            }
                            this.parseStatus = ParseType.HEADER1;
                            break;
                    }
                }
            }
            this.port.writeBytes(new byte[0], 0);
            // Polls the port every 50 ms for as long as it stays open.
            ServerManager.me().delayRun(this, 50L, "parseData");
        } else {
            // A closed port ends any running test, and init starts the reconnect cycle again.
            ServerManager.me().run(this, "stopTest");
            ServerManager.me().run(this, "init");
        }
    }

    @TaskFunction(name = "startTest")
    public void startTest() {
        // Ignores repeated start requests while a test runs, so counters and the wheel sequence
        // are not restarted twice.
        if (!testStart) {
            this.testStart = true;
            // Stored in seconds. updateNumber shows the elapsed seconds since this moment.
            this.startTime = (int) (System.currentTimeMillis() / 1000);
            this.failNum = 0;
            this.successNum = 0;
            updateNumber();
            ServerManager.me().run(this, "testLeftWheel", 0);
            ServerManager.me().run(this.screenDriver, "runCommand", "cle 7,255");
            ServerManager.me().run(this.screenDriver, "runCommand", "b0.txt=\"结束测试\"");
        }
    }

    @TaskFunction(name = "stopTest")
    public void stopTest() {
        if (testStart) {
            this.testStart = false;
            ServerManager.me().run(this.screenDriver, "runCommand", "b0.txt=\"开始测试\"");
        }
    }

    @TaskFunction(name = "testLeftWheel")
    public void testLeftWheel(int count) {
        if (this.testStart && port != null && port.isOpen()) {
            // One full sine cycle per phase. count runs 0..200, so sin(count * PI / 100) covers
            // 0..2PI and peaks at +/-amplitude (32) at counts 50 and 150. That is 201 commands at
            // 100 ms, about 20 s.
            this.leftSend = (int) Math.round(amplitude * Math.sin(count++ * Math.PI / 100));
            rightSend = 0;
            publishMessage(DriverUtil.MessageType.VELOCITY, Unsigned.int2UnsignedShort(this.leftSend), Unsigned.int2UnsignedShort(this.rightSend), Unsigned.int2UnsignedShort(0), Unsigned.int2UnsignedShort(0));
            if (count <= totalCount) {
                ServerManager.me().run(this, 100L, "testLeftWheel", count);
            } else {
                ServerManager.me().run(this, 100L, "testRightWheel", 0);
            }
        } else {
            ServerManager.me().run(this, "stopTest");
        }
    }

    @TaskFunction(name = "testRightWheel")
    public void testRightWheel(int count) {
        if (this.testStart && port != null && port.isOpen()) {
            leftSend = 0;
            rightSend = (int) Math.round(amplitude * Math.sin(count++ * Math.PI / 100));
            publishMessage(DriverUtil.MessageType.VELOCITY, Unsigned.int2UnsignedShort(this.leftSend), Unsigned.int2UnsignedShort(this.rightSend), Unsigned.int2UnsignedShort(0), Unsigned.int2UnsignedShort(0));
            if (count <= totalCount) {
                ServerManager.me().run(this, 100L, "testRightWheel", count);
            } else {
                ServerManager.me().run(this, 100L, "testSameDirection", 0);
            }
        } else {
            ServerManager.me().run(this, "stopTest");
        }
    }

    @TaskFunction(name = "testSameDirection")
    public void testSameDirection(int count) {
        if (this.testStart && port != null && port.isOpen()) {
            leftSend = (int) Math.round(amplitude * Math.sin(count++ * Math.PI / 100));
            rightSend = leftSend;
            publishMessage(DriverUtil.MessageType.VELOCITY, Unsigned.int2UnsignedShort(this.leftSend), Unsigned.int2UnsignedShort(this.rightSend), Unsigned.int2UnsignedShort(0), Unsigned.int2UnsignedShort(0));
            if (count <= totalCount) {
                ServerManager.me().run(this, 100L, "testSameDirection", count);
            } else {
                ServerManager.me().run(this, 100L, "testDiffDirection", 0);
            }
        } else {
            ServerManager.me().run(this, "stopTest");
        }
    }

    @TaskFunction(name = "testDiffDirection")
    public void testDiffDirection(int count) {
        if (this.testStart && port != null && port.isOpen()) {
            leftSend = (int) Math.round(amplitude * Math.sin(count++ * Math.PI / 100));
            rightSend = -leftSend;
            publishMessage(DriverUtil.MessageType.VELOCITY, Unsigned.int2UnsignedShort(this.leftSend), Unsigned.int2UnsignedShort(this.rightSend), Unsigned.int2UnsignedShort(0), Unsigned.int2UnsignedShort(0));
            if (count <= totalCount) {
                ServerManager.me().run(this, 100L, "testDiffDirection", count);
            } else {
                // The last phase loops back to the first, so the sequence repeats until stopTest
                // clears testStart or the port closes.
                ServerManager.me().run(this, 100L, "testLeftWheel", 0);
            }
        } else {
            ServerManager.me().run(this, "stopTest");
        }
    }

    @SubscribeMessage(topic = "_screen_event")
    @TaskFunction(name = "handleEvent")
    public void handleEvent(ScreenEvent event) {
        if (event.getPageId() == 0 && screenConnected) {
            switch (event.getMsgId()) {
                case 0:
                    ServerManager.me().run(this.screenDriver, "runCommand", "va0.val=1");
                    return;
                case 1:
                    // payload[0] is 0 to start the test and 1 to stop it. Start is ignored while
                    // the chassis is not connected.
                    if (event.getPayload()[0] == 0 && chassisConnected) {
                        ServerManager.me().run(this, "startTest");
                    } else if (event.getPayload()[0] == 1) {
                        ServerManager.me().run(this, "stopTest");
                    }
                // Case 1 has no break and continues into this case, so the connection label is
                // also rewritten after a start or stop request.
                case 2:
                    if (chassisConnected) {
                        ServerManager.me().run(this.screenDriver, "runCommand", "t4.txt=\"已连接\"");
                    }
                    break;
            }
        }
    }

    private void updateNumber() {
        ServerManager.me().run(this.screenDriver, "runCommand", String.format("n0.val=%d", this.failNum));
        ServerManager.me().run(this.screenDriver, "runCommand", String.format("n1.val=%d", this.successNum));
        ServerManager.me().run(this.screenDriver, "runCommand", String.format("n2.val=%d", System.currentTimeMillis() / 1000 - this.startTime));
    }

    private void distributeMessage(ParseItem item) {
        // An ERROR frame from the chassis is answered with a RESET command.
        if (item.msgId == DriverUtil.MessageType.ERROR.msgId) {
            publishMessage(DriverUtil.MessageType.RESET, (byte) 0);
        } else if (item.msgId == DriverUtil.MessageType.VELOCITY.msgId) {
            odomProcess(item);
        } else {
            System.out.println(item);
        }
    }

    private void odomProcess(ParseItem item) {
        updateNumber();
        ByteBuffer bb = getParamBuffer(item);
        // The first velocity frame after init only records baseline encoder values and time. There
        // is no earlier reading to diff against.
        if (odomStartFlag) {
            this.deltaLeft = 0;
            // Params start with left then right encoder values, each an unsigned big-endian 16-bit
            // value.
            this.currentLeft = Unsigned.unsignedShort2Int(bb.getShort());
            this.deltaRight = 0;
            this.currentRight = Unsigned.unsignedShort2Int(bb.getShort());
            this.lastTime = System.currentTimeMillis();
            odomStartFlag = false;
        } else {
            // Times are in milliseconds, so delta / deltaTime * 20 is ticks per 20 ms. For
            // example, 80 ticks over 50 ms is 32, which matches the sent amplitude scale.
            double now = System.currentTimeMillis();
            double deltaTime = now - this.lastTime;
            updateEncoder(Unsigned.unsignedShort2Int(bb.getShort()), Unsigned.unsignedShort2Int(bb.getShort()));
            System.out.println(String.format("%d,%d,%d,%d", this.leftSend, this.deltaLeft, this.rightSend, this.deltaRight));
            ServerManager.me().run(this.screenDriver, "runCommand", String.format("add 7,0,%d", displayData(this.leftSend)));
            ServerManager.me().run(this.screenDriver, "runCommand", String.format("add 7,1,%d", displayData((int) Math.round(this.deltaLeft / deltaTime * 20))));
            ServerManager.me().run(this.screenDriver, "runCommand", String.format("add 7,2,%d", displayData(this.rightSend)));
            ServerManager.me().run(this.screenDriver, "runCommand", String.format("add 7,3,%d", displayData((int) Math.round(this.deltaRight / deltaTime * 20))));
            this.lastTime = now;
        }
    }

    /**
     * Shifts by 50 and clamps to 0..255 for the screen graph. For example, -32 becomes 18, 32
     * becomes 82, and -60 becomes 0.
     */
    private int displayData(int data) {
        return Math.min(Math.max(data + 50, 0), 255);
    }

    private void updateEncoder(int receiveLeft, int receiveRight) {
        this.deltaLeft = calDiff(receiveLeft, this.currentLeft);
        this.currentLeft = receiveLeft;
        this.deltaRight = calDiff(receiveRight, this.currentRight);
        this.currentRight = receiveRight;
    }

    // Difference between two 16-bit encoder readings, accounting for wrap-around
    private int calDiff(int receive, int current) {
        int tmp = receive - current;
        if (tmp > 0) {
            if (tmp < Short.MAX_VALUE) {
                return tmp;
            } else {
                return tmp - 0x10000;
            }
        } else {
            if (tmp > -Short.MAX_VALUE) {
                return tmp;
            } else {
                return 0x10000 + tmp;
            }
        }
    }

    private ByteBuffer getParamBuffer(ParseItem item) {
        // Capacity equals the param length, payloadLength - 1.
        ByteBuffer bb = ByteBuffer.allocate(item.getPayloadLength() - 1);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(item.getParam());
        bb.flip();
        return bb;
    }

    private void publishMessage(DriverUtil.MessageType messageType, Object... params) {
        ByteBuffer bb = DriverUtil.bornMessage(messageType, false, params);
        this.port.writeBytes(bb.array(), bb.capacity());
    }

    /**
     * Returns the system name of the first port whose description contains "pl2303"
     * (case-sensitive), or null so chassisConnect keeps retrying.
     */
    private String findPort() {
        List<String> candidate = new ArrayList<>();
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort p : ports) {
            if (p.getDescriptivePortName().contains("pl2303")) {
                candidate.add(p.getSystemPortName());
            }
        }
        if (candidate.size() > 0) {
            return candidate.get(0);
        }
        return null;
    }

    private boolean updateBuffer() {
        if (this.port.isOpen() && this.port.bytesAvailable() > 0) {
            byte[] readBuffer = new byte[this.port.bytesAvailable()];
            int numRead = this.port.readBytes(readBuffer, readBuffer.length);
            int orgLength = this.parseBuffer.length;
            this.parseBuffer = Arrays.copyOf(this.parseBuffer, orgLength + numRead);
            System.arraycopy(readBuffer, 0, this.parseBuffer, orgLength, numRead);
            // Append the new bytes first, then trim the consumed prefix. pointIndex is rebased by
            // the same offset so a partially parsed frame continues where it stopped.
            this.parseBuffer = Arrays.copyOfRange(this.parseBuffer, this.parseIndex, this.parseBuffer.length);
            this.pointIndex -= this.parseIndex;
            this.parseIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * One frame being decoded. check accumulates the XOR of all bytes fed to checksum.
     */
    private class ParseItem {
        private int payloadLength;
        private byte seq;
        private byte msgId;
        private byte[] param;
        private byte check;

        public int getPayloadLength() {
            return payloadLength;
        }

        public void setPayloadLength(int payloadLength) {
            this.payloadLength = payloadLength;
        }

        public byte getSeq() {
            return seq;
        }

        public void setSeq(byte seq) {
            this.seq = seq;
        }

        public byte getMsgId() {
            return msgId;
        }

        public void setMsgId(byte msgId) {
            this.msgId = msgId;
        }

        public byte[] getParam() {
            return param;
        }

        public void setParam(byte[] param) {
            this.param = param;
        }

        public void checksum(byte data) {
            this.check ^= data;
        }

        public void checksum(byte[] dataArray) {
            for (byte data : dataArray) {
                this.check ^= data;
            }
        }

        public byte getCheck() {
            return check;
        }

        @Override
        public String toString() {
            return "ParseItem{" +
                    "payloadLength=" + payloadLength +
                    ", seq=" + seq +
                    ", msgId=" + msgId +
                    ", param=" + Arrays.toString(param) +
                    ", check=" + check +
                    '}';
        }
    }

}
