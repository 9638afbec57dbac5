package cn.dorvedor.module.driver.screen;

import cn.dorvedor.core.annotation.InjectMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.util.Strings;
import cn.dorvedor.util.Unsigned;
import cn.dorvedor.util.autobuf.ByteBuilder;

import com.fazecast.jSerialComm.SerialPort;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads frames from the serial screen: 0xfa 0x55, page id, msg id, a length byte, that many
 * payload bytes, then three 0xff bytes. Each complete frame is pushed on "_screen_event". Polling
 * repeats every 100 ms while the port stays open.
 */
@TaskProperties(name = "USARTDriver")
public class USARTDriver extends AbstractTask {

    private static byte byteHeader1 = (byte) 0xfa;
    private static byte byteHeader2 = (byte) 0x55;

    @TaskParameter(name = "portName", value = "")
    private String portName;

    @TaskParameter(name = "baudRate", value = "115200")
    private int baudRate;

    @TaskParameter(name = "connected", value = "false")
    private boolean connected;

    @InjectMessage(topic = "_screen_event")
    private MessageHandle<ScreenEvent> eventHandle;

    private SerialPort port;

    /**
     * Holds only unconsumed bytes. parseIndex marks the start of the frame being parsed and
     * pointIndex the next byte to read, so parseIndex <= pointIndex <= parseBuffer.length.
     */
    private byte[] parseBuffer = new byte[0];

    private int pointIndex = 0;

    private int parseIndex = 0;

    private ParseType parseStatus = ParseType.HEADER1;

    private ScreenEvent item;

    public USARTDriver(String... name) {
        super(name);
        // Connecting starts as soon as the task is built; connect() then keeps itself scheduled
        // until a port opens.
        ServerManager.me().run(this, "connect");
    }

    public static void main(String[] args) {
        ServerManager.me().register(new USARTDriver());
    }

    @TaskFunction(name = "connect")
    public void connect() {
        // Returns early so a second call never replaces an open port.
        if (port != null && port.isOpen()) {
            return;
        }

        String pName;

        if (Strings.isNotBlank(portName)) {
            pName = portName;
        }
        else {
            pName = findPort();
        }

        if (Strings.isNotBlank(pName)) {
            port = SerialPort.getCommPort(pName);
            port.setBaudRate(baudRate);
            if (port.openPort()) {
                ServerManager.me().setConfig(this, "connected", true);
                ServerManager.me().run(this, "parse");
                return;
            }
        }
        System.out.println("usart screen retry!");
        // Runs when no port name was found or the open failed, and retries once a second.
        ServerManager.me().run(this, 1000l, "connect");
    }

    @TaskFunction(name = "parse")
    public void parse() {
        if (port.isOpen()) {
            if (updateBuffer()) {
                boolean continueFlag = true;
                while (pointIndex < parseBuffer.length && continueFlag) {
                    switch (parseStatus) {

                        //header1 parse
                        case HEADER1:
                            if (parseBuffer[pointIndex++] == byteHeader1) {
                                parseStatus = ParseType.HEADER2;
                            }
                            else {
                                // Restarts one byte after the previous candidate start, so a 0xfa
                                // inside a rejected candidate is still tried as a header.
                                pointIndex = ++parseIndex;
                                parseStatus = ParseType.HEADER1;
                            }
                            break;

                        //header2 parse
                        case HEADER2:
                            if (parseBuffer[pointIndex++] == byteHeader2) {
                                item = new ScreenEvent();
                                parseStatus = ParseType.PAGE_ID;
                            }
                            else {
                                pointIndex = ++parseIndex;
                                parseStatus = ParseType.HEADER1;
                            }
                            break;

                        //page id parse
                        case PAGE_ID:
                            item.setPageId(Unsigned.unsignedByte2int(parseBuffer[pointIndex++]));
                            parseStatus = ParseType.MSG_ID;
                            break;

                        //msg id parse
                        case MSG_ID:
                            item.setMsgId(Unsigned.unsignedByte2int(parseBuffer[pointIndex++]));
                            parseStatus = ParseType.LENGTH;
                            break;

                        //msg length parse
                        case LENGTH:
                            item.setMsgLength(Unsigned.unsignedByte2int(parseBuffer[pointIndex++]));
                            parseStatus = ParseType.PAYLOAD;
                            // Stops when the payload has not fully arrived. The state stays
                            // PAYLOAD, so the next poll resumes here after updateBuffer appends
                            // more bytes.
                            if (parseBuffer.length - pointIndex < item.getMsgLength()) {
                                continueFlag = false;
                            }
                            break;

                        //payload parse
                        case PAYLOAD:
                            if (parseBuffer.length - pointIndex < item.getMsgLength()) {
                                continueFlag = false;
                                break;
                            }
                            if (item.getMsgLength() > 0) {
                                item.setPayload(Arrays.copyOfRange(parseBuffer, pointIndex, pointIndex + item.getMsgLength()));
                                pointIndex += item.getMsgLength();
                            }
                            parseStatus = ParseType.CHECK;
                            // The three terminator bytes must all be present before CHECK runs, so
                            // it never reads past the buffer.
                            if (parseBuffer.length - pointIndex < 3) {
                                continueFlag = false;
                            }
                            break;

                        //check parse
                        case CHECK:
                            if (parseBuffer.length - pointIndex < 3) {
                                continueFlag = false;
                                break;
                            }
                            // -0x01 is 0xff as a signed byte. With a wrong terminator the frame is
                            // dropped unpublished, and && stops reading at the first mismatch.
                            if (parseBuffer[pointIndex++] == -0x01 && parseBuffer[pointIndex++] == -0x01 && parseBuffer[pointIndex++] == -0x01) {
                                eventHandle.pushSubData(item);
                            }
                            parseStatus = ParseType.HEADER1;
                            // the finished frame is consumed; the next frame starts here
                            parseIndex = pointIndex;
                            break;
                    }
                }
            }
            port.writeBytes(new byte[0], 0);
            ServerManager.me().run(this, 100l, "parse");
        }
        else {
            // A port that closed is reopened through connect(), which passes its isOpen check and
            // opens it again.
            ServerManager.me().run(this, "connect");
        }
    }

    @TaskFunction(name = "runCommand")
    public void runCommand(String cmd) {
        if (port != null && port.isOpen()) {
            try {
                // The command is sent as GB2312 bytes followed by three 0xff bytes, the same
                // terminator incoming frames use. Nothing is sent while the port is closed.
                ByteBuilder bb = new ByteBuilder().putBytes(cmd.getBytes("GB2312"));
                bb.putBytes(new byte[] {-0x01, -0x01, -0x01});
                port.writeBytes(bb.toBytes(), bb.getLimit());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private String findPort() {
        List<String> candidate = new ArrayList<>();
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort p : ports) {
            // The first port whose descriptive name contains "cp210x" is used; the match is case
            // sensitive. Returns null when none matches.
            if (p.getDescriptivePortName().contains("cp210x")) {
                candidate.add(p.getSystemPortName());
            }
        }
        if (candidate.size() > 0) {
            return candidate.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Drops bytes before parseIndex and appends the new ones, shifting pointIndex by the same
     * amount so it names the same byte. With length 10, parseIndex 6, pointIndex 8 and 4 bytes
     * read, the new length is 8 and pointIndex is 2.
     */
    private Boolean updateBuffer() {
        if (port.bytesAvailable() > 0) {
            byte[] readBuffer = new byte[port.bytesAvailable()];
            int numRead = port.readBytes(readBuffer, readBuffer.length);
            int numRemain = parseBuffer.length - parseIndex;
            byte[] newParseBuffer = new byte[numRemain + numRead];
            System.arraycopy(parseBuffer, parseIndex, newParseBuffer, 0, numRemain);
            System.arraycopy(readBuffer, 0, newParseBuffer, numRemain, numRead);
            parseBuffer = newParseBuffer;
            pointIndex -= parseIndex;
            parseIndex = 0;
            return true;
        }
        return false;
    }

    private enum ParseType {
        HEADER1, HEADER2, PAGE_ID, MSG_ID, LENGTH, PAYLOAD, CHECK
    }

}
