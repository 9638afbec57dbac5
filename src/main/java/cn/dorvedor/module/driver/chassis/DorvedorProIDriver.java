package cn.dorvedor.module.driver.chassis;

import cn.dorvedor.core.annotation.InjectMessage;
import cn.dorvedor.core.annotation.SubscribeMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.message.navigation.Msg2DOdometry;
import cn.dorvedor.message.navigation.Msg2DPose;
import cn.dorvedor.message.navigation.Msg2DTwist;
import cn.dorvedor.util.Unsigned;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Task that drives the chassis over a serial port. It turns cmd_vel into wheel pulse commands,
 * parses the frames coming back, and integrates the encoder counts into odometry on the "odom"
 * topic.
 */
@TaskProperties
public class DorvedorProIDriver extends AbstractTask {

    @TaskParameter(name = "portName", value = "/dev/dorvedor_pro1")
    private String portName;
    @TaskParameter(name = "baudRate", value = "115200")
    private int baudRate;
    @TaskParameter(name = "reductionRatio", value = "1.0")
    private double reductionRatio;
    @TaskParameter(name = "encoderResolution", value = "1600")
    private int encoderResolution;
    @TaskParameter(name = "wheelDiameter", value = "0.25")
    private double wheelDiameter;
    @TaskParameter(name = "modelParam", value = "0.80")
    private double modelParam;
    @TaskParameter(name = "pidRate", value = "50")
    private int pidRate;
    @TaskParameter(name = "maximumEncoding", value = "32")
    private int maximumEncoding;

    @InjectMessage(topic = "odom")
    private MessageHandle<Msg2DOdometry> odomHandle;

    private SerialPort port;

    private double pulsePerCycle = reductionRatio * encoderResolution / (Math.PI * wheelDiameter * pidRate);

    private ParseType parseStatus;
    private int parseIndex;
    private int pointIndex;

    private byte[] parseBuffer;
    private ParseItem parseItem;

    private boolean startFlag;
    private double accumulationX;
    private double accumulationY;
    private double accumulationTheta;
    private int currentLeft;
    private int currentRight;
    private int deltaLeft;
    private int deltaRight;
    private double lastTime;
    private double minInterval;


    public DorvedorProIDriver(String... name) {
        super(name);
        // Opening the port is deferred to the "start" task. It reschedules itself every 1000 ms
        // until the port opens, with no retry limit.
        ServerManager.me().run(this, "start");
    }

    @TaskFunction(name = "start")
    public void start() {
        port = SerialPort.getCommPort(portName);
        port.setBaudRate(baudRate);
        // The parser and odometry state are reset only after a successful open.
        if (port.openPort()) {
            ServerManager.me().run(this, "parseInit");
            ServerManager.me().run(this, "odomInit");
        } else {
            System.out.println("retry! " + portName);
            ServerManager.me().run(this, 1000l, "start");
        }
    }

    @SubscribeMessage(topic = "cmd_vel")
    @TaskFunction(name = "publishVelocity")
    public void publishVelocity(Msg2DTwist twist) {
        if (twist != null && port != null && port.isOpen()) {

            // Differential drive: each wheel speed is v ∓ yaw·modelParam/2, so modelParam acts as
            // the wheel separation. pulsePerCycle turns metres per second into pulses per PID
            // period.
            double left = (twist.getX() - modelParam * twist.getYaw() / 2) * pulsePerCycle;
            double right = (twist.getX() + modelParam * twist.getYaw() / 2) * pulsePerCycle;
            // ratio is never below 1. If either wheel exceeds maximumEncoding, both are divided by
            // the same factor so their proportion, and so the curvature, is kept. Example: left
            // 48, right 16, limit 32 gives ratio 1.5, so 32 and 11 are sent.
            double ratio = Math.max(Math.max(Math.abs(left), Math.abs(right)) / maximumEncoding, 1);

            // Four 16-bit fields (left, right and two zeros). With header, length, seq, id and
            // checksum they fill the 14-byte VELOCITY frame.
            publishMessage(DriverUtil.MessageType.VELOCITY, Unsigned.long2UnsignedShort(Math.round(left / ratio)), Unsigned.long2UnsignedShort(Math.round(right / ratio)), Unsigned.int2UnsignedShort(0), Unsigned.int2UnsignedShort(0));
        }
    }

    /**
     * Frame parser as a state machine. parseIndex marks the start of the candidate frame and
     * pointIndex is the read cursor. Both persist between calls, so a frame split across reads
     * resumes where it stopped.
     */
    @TaskFunction(name = "parseData")
    public void parseData() {
        boolean continueFlag = true;
        try {
            // Nothing is parsed unless new bytes arrived. Only an incomplete frame can be left
            // over from the previous call.
            if (updateBuffer()) {
                while (pointIndex < parseBuffer.length && continueFlag) {
                    switch (parseStatus) {
                        case HEADER1:
                            parseItem = new ParseItem();
                            if (parseBuffer[pointIndex++] == 0x55) {
                                parseItem.checksum((byte) 0x55);
                                parseStatus = ParseType.HEADER2;
                            } else {
                                // On any mismatch, rescanning restarts one byte after the
                                // candidate start. A false 0x55 inside a payload therefore cannot
                                // swallow a real frame that begins later.
                                pointIndex = ++parseIndex;
                                parseStatus = ParseType.HEADER1;
                            }
                            break;
                        case HEADER2:
                            if (parseBuffer[pointIndex++] == (byte) 0xaa) {
                                parseItem.checksum((byte) 0xaa);
                                parseStatus = ParseType.LENGTH;
                            } else {
                                pointIndex = ++parseIndex;
                                parseStatus = ParseType.HEADER1;
                            }
                            break;
                        case LENGTH:
                            // The length counts msgId plus parameters, not seq or checksum. Only 2
                            // (id + 1 byte) and 9 (id + 8 bytes) are accepted.
                            int length = parseBuffer[pointIndex++];
                            if (length == 0x02 || length == 0x09) {
                                parseItem.setPayloadLength(length);
                                parseItem.checksum(Unsigned.int2UnsignedByte(parseItem.getPayloadLength()));
                                parseStatus = ParseType.SEQ;
                                // The rest of the frame is seq + payload + check = length + 2
                                // bytes. If fewer are buffered, the loop stops and the next call
                                // resumes at SEQ.
                                if (parseBuffer.length - pointIndex < parseItem.getPayloadLength() + 2)
                                    continueFlag = false;
                            } else {
                                pointIndex = ++parseIndex;
                                parseStatus = ParseType.HEADER1;
                            }
                            break;
                        case SEQ:
                            parseItem.setSeq(parseBuffer[pointIndex++]);
                            parseItem.checksum(parseItem.getSeq());
                            parseStatus = ParseType.MSGID;
                            break;
                        case MSGID:
                            parseItem.setMsgId(parseBuffer[pointIndex++]);
                            if (DriverUtil.MSG_IDS.contains(parseItem.getMsgId())) {
                                parseItem.checksum(parseItem.getMsgId());
                                parseStatus = ParseType.PARAMS;
                            } else {
                                pointIndex = ++parseIndex;
                                parseStatus = ParseType.HEADER1;
                            }
                            break;
                        case PARAMS:
                            // The state stays PARAMS until all length - 1 parameter bytes are
                            // present.
                            if (parseBuffer.length - pointIndex < parseItem.getPayloadLength() - 1) {
                                continueFlag = false;
                                break;
                            }
                            parseItem.setParam(Arrays.copyOfRange(parseBuffer, pointIndex, pointIndex + parseItem.getPayloadLength() - 1));
                            pointIndex += parseItem.getPayloadLength() - 1;
                            parseItem.checksum(parseItem.getParam());
                            parseStatus = ParseType.CHECK;
                            break;
                        case CHECK:
                            // The checksum is the XOR of every byte from the header through the
                            // parameters. On a match, parseIndex moves past the frame so
                            // updateBuffer discards it.
                            if (parseItem.getCheck() == parseBuffer[pointIndex++]) {
                                parseIndex = pointIndex;
                                distributeMessage(parseItem);
                            } else {
                                pointIndex = ++parseIndex;
                            }
                            parseStatus = ParseType.HEADER1;
                            break;
                    }
                }
            }
        } finally {
            // Scheduled in finally so a thrown exception does not stop the 50 ms polling.
            ServerManager.me().delayRun(this, 50l, "parseData");
        }
    }

    private void distributeMessage(ParseItem item) {
        // An ERROR frame is answered with a RESET carrying one zero byte (7-byte frame).
        if (item.msgId == DriverUtil.MessageType.ERROR.msgId) {
            publishMessage(DriverUtil.MessageType.RESET, (byte) 0x00);
        } else if (item.msgId == DriverUtil.MessageType.VELOCITY.msgId) {
            odomProcess(item);
        } else {
            System.out.println(item);
        }
    }

    @TaskFunction(name = "parseInit")
    public void parseInit() {
        parseIndex = 0;
        pointIndex = 0;
        parseItem = new ParseItem();
        parseBuffer = new byte[0];
        parseStatus = ParseType.HEADER1;
        ServerManager.me().run(this, "parseData");
    }

    @TaskFunction(name = "odomInit")
    public void odomInit() {
        startFlag = true;
        currentRight = 0;
        currentLeft = 0;
        deltaRight = 0;
        deltaLeft = 0;
        accumulationTheta = 0d;
        accumulationY = 0d;
        accumulationX = 0d;
        // Example: at 50 Hz this is 0.018 s. Frames arriving sooner are ignored without touching
        // currentLeft/currentRight, so the next accepted frame's delta spans the skipped ones.
        minInterval = 0.9 / pidRate;
    }

    private void odomProcess(ParseItem item) {
        ByteBuffer bb = getParamBuffer(item);
        // The first frame only records baseline counts and time. No odometry is published for it.
        if (startFlag) {
            //首次接收
            deltaLeft = 0;
            currentLeft = Unsigned.unsignedShort2Int(bb.getShort());
            deltaRight = 0;
            currentRight = Unsigned.unsignedShort2Int(bb.getShort());
            lastTime = (System.currentTimeMillis()) / 1000d;

            startFlag = false;
        } else {
            //普通接收
            double now = (System.currentTimeMillis()) / 1000d;
            double deltaTime = now - lastTime;
            if (deltaTime > minInterval) {
                updateEncoder(Unsigned.unsignedShort2Int(bb.getShort()), Unsigned.unsignedShort2Int(bb.getShort()));

                // pulsePerCycle·pidRate is pulses per metre. With ratio 1, 1600 counts and 0.25 m
                // wheels that is 1600/(π·0.25) ≈ 2037.
                double deltaTheta = (deltaRight - deltaLeft) / (pulsePerCycle * pidRate * modelParam);
                double velocityTheta = deltaTheta / deltaTime;
                double deltaDistance = (deltaRight + deltaLeft) / (pulsePerCycle * pidRate * 2);
                double velocityDistance = deltaDistance / deltaTime;
                // Step displacement in the robot frame at the start of the step, taken along
                // deltaTheta.
                double deltaX = Math.cos(deltaTheta) * deltaDistance;
                double deltaY = Math.sin(deltaTheta) * deltaDistance;

                // Rotated by the heading before this step, so accumulationTheta must be updated
                // only afterwards. The heading is not wrapped to ±π.
                accumulationX += Math.cos(accumulationTheta) * deltaX - Math.sin(accumulationTheta) * deltaY;
                accumulationY += Math.sin(accumulationTheta) * deltaX + Math.cos(accumulationTheta) * deltaY;
                accumulationTheta += deltaTheta;

                // The twist carries only forward speed and yaw rate. The lateral speed is always
                // 0.
                Msg2DOdometry odom = new Msg2DOdometry(new Msg2DPose(accumulationX, accumulationY, accumulationTheta), new Msg2DTwist(velocityDistance, 0, velocityTheta));
                odomHandle.pushSubData(odom);
                lastTime = now;
            }
        }
    }

    private ByteBuffer getParamBuffer(ParseItem item) {
        // Sized to the parameter bytes only (payload minus msgId). For VELOCITY the first four are
        // the left and right big-endian shorts.
        ByteBuffer bb = ByteBuffer.allocate(item.getPayloadLength() - 1);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(item.getParam());
        bb.flip();
        return bb;
    }

    private void updateEncoder(int receiveLeft, int receiveRight) {
        deltaLeft = calDiff(receiveLeft, currentLeft);
        currentLeft = receiveLeft;

        deltaRight = calDiff(receiveRight, currentRight);
        currentRight = receiveRight;
    }

    // Difference of two 16-bit unsigned encoder readings, accounting for wrap-around
    private int calDiff(int receive, int current) {
        // A step under Short.MAX_VALUE in magnitude is taken as is; anything larger is read as a
        // wrap. Example: current 65530, received 4 gives -65526 + 65536 = 10. The reverse case
        // gives -10.
        int tmp = receive - current;

        if (tmp > 0) {
            if (tmp < Short.MAX_VALUE) {
                return tmp;
            } else {
                return tmp - 65536;
            }
        } else {
            if (tmp > -Short.MAX_VALUE) {
                return tmp;
            } else {
                return 65536 + tmp;
            }
        }
    }

    private void publishMessage(DriverUtil.MessageType messageType, Object... params) {
        ByteBuffer bb = DriverUtil.bornMessage(messageType, false, params);
        // The capacity equals the frame length, so the whole backing array is the frame.
        port.writeBytes(bb.array(), bb.capacity());
    }

    /**
     * Appends the new bytes, then drops everything before parseIndex. pointIndex is shifted by the
     * same amount so it keeps pointing at the same byte.
     */
    private boolean updateBuffer() {
        if (port.isOpen() && port.bytesAvailable() > 0) {
            byte[] readBuffer = new byte[port.bytesAvailable()];
            int numRead = port.readBytes(readBuffer, readBuffer.length);
            int orgLength = parseBuffer.length;
            parseBuffer = Arrays.copyOf(parseBuffer, orgLength + numRead);
            System.arraycopy(readBuffer, 0, parseBuffer, orgLength, numRead);
            parseBuffer = Arrays.copyOfRange(parseBuffer, parseIndex, parseBuffer.length);
            pointIndex = pointIndex - parseIndex;
            parseIndex = 0;
            return true;
        } else {
            return false;
        }
    }

    private enum ParseType {
        HEADER1, HEADER2, LENGTH, SEQ, MSGID, PARAMS, CHECK
    }

    /**
     * One frame being assembled. check accumulates the XOR of each field as it is parsed, starting
     * from 0 for every new candidate.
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
            check ^= data;
        }

        public void checksum(byte[] dataArray) {
            for (byte data : dataArray) {
                check ^= data;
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
