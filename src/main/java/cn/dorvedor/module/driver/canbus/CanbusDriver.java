package cn.dorvedor.module.driver.canbus;

import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.ServerManager;
import cn.dorvedor.core.server.Setup;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.util.Strings;
import cn.dorvedor.util.Sugar;
import cn.dorvedor.util.scan.ClasspathPackageScanner;

import com.fazecast.jSerialComm.SerialPort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 解析can总线数据
 */
@TaskProperties
public class CanbusDriver extends AbstractTask {
    /**
     * Start-of-frame marker.
     */
    private static byte byteHeader = (byte) 0xFE;
    @TaskParameter(name = "portName", value = "/dev/ttyUSB0")
    private String portName;
    @TaskParameter(name = "baudRate", value = "115200")
    private int baudRate;
    private SerialPort port;
    private byte[] parseBuffer;
    /**
     * pointIndex is the next byte to read.
     */
    private int pointIndex;
    /**
     * parseIndex is where the current unconfirmed frame starts; bytes before it are dropped on the
     * next buffer update.
     */
    private int parseIndex;
    private CanParseType parseStatus;
    private CanParseItem parseItem;
    private Map<Integer, AbstractCanNode> subNodes = new HashMap<>();

    public CanbusDriver(String... name) {
        super(name);
        // Connecting runs as a scheduled task, so construction does not block on the port.
        ServerManager.me().run(this, "connect");
    }

    public static void main(String[] args) {
        ServerManager.setSetup(new Setup() {
            @Override
            public void start() {

            }

            @Override
            public void stop() {

            }
        });
        ServerManager.me().register(new CanbusDriver());
    }

    @TaskFunction(name = "connect")
    public void connect() {
        // An already open port makes repeated connect calls no-ops.
        if (port != null && port.isOpen()) {
            return;
        }
        String pName;
        // A configured port name wins; a blank one falls back to searching port descriptions.
        if (Strings.isNotBlank(portName)) {
            pName = portName;
        } else {
            pName = findPort();
        }
        if (Strings.isNotBlank(pName)) {
            port = SerialPort.getCommPort(pName);
            port.setBaudRate(baudRate);
            System.err.println("Connect : " + pName);
            if (port.openPort()) {
                ServerManager.me().run(this, "initialize");
                return;
            }
        }
        System.out.println("retry!");
        // Retries every 5000 ms until a port opens.
        ServerManager.me().run(this, 5000L, "connect");
    }

    @TaskFunction(name = "initialize")
    public void initialize() {
        // Parser state is reset on every successful connect. Sub nodes are rebuilt with the
        // current port and replace earlier entries by node id.
        parseIndex = 0;
        pointIndex = 0;
        parseItem = new CanParseItem();
        parseBuffer = new byte[0];
        parseStatus = CanParseType.HEADER;
        loadSubNode();
        ServerManager.me().run(this, "parse");
    }

    @TaskFunction(name = "parse")
    public void parse() {
        // Parsing polls: it reschedules itself every 1 ms while the port is open and hands off to
        // connect once it closes.
        if (port.isOpen()) {
            if (updateBuffer()) {
                boolean continueFlag = true;
                // Stops at the end of the buffer or when a state lacks bytes. parseStatus
                // persists, so a partial frame resumes on the next call.
                while (pointIndex < parseBuffer.length && continueFlag) {
                    switch (parseStatus) {
                        case HEADER:
                            byte header = parseBuffer[pointIndex++];
                            if (header == byteHeader) {
                                parseItem = new CanParseItem();
                                parseStatus = CanParseType.PRIORITY_ALL;
                                if (parseBuffer.length - pointIndex < 2) {
                                    continueFlag = false;
                                }
                                break;
                            } else {
                                // Resynchronise one byte past the previous frame start.
                                pointIndex = ++parseIndex;
                                parseStatus = CanParseType.HEADER;
                                break;
                            }
                        case PRIORITY_ALL:
                            //等待两个字节都到达后再解析
                            if (parseBuffer.length - pointIndex < 2) {
                                continueFlag = false;
                                break;
                            }
                            byte b1 = parseBuffer[pointIndex++];
                            byte b2 = parseBuffer[pointIndex++];
                            //读取NetCode等信息
                            parseItem.setNetCode((b1 >>> 5) & 0x07);
                            parseItem.setPriority((b1 >>> 2) & 0x07);
                            //nodeID有6位
                            parseItem.setNodeType(((b1 & 0x03) << 4) | ((b2 >>> 4) & 0x0F));
                            parseItem.setNodeNumber((b2 & 0x0F));
                            //计算校验码
                            parseItem.check(b1, b2);
                            parseStatus = CanParseType.MSG_ID;
                            break;
                        case MSG_ID:
                            // No length check is needed: the loop condition guarantees one byte.
                            byte msgId = parseBuffer[pointIndex++];
                            // Masked to 0-255, so 0x80 arrives as 128 and matches "parseMsg128".
                            parseItem.setMessageId(msgId & 0xFF);
                            parseItem.check(msgId);
                            parseStatus = CanParseType.FRAME_ID;
                            break;
                        case FRAME_ID:
                            byte frameId = parseBuffer[pointIndex++];
                            parseItem.setFrameNumber(frameId & 0xFF);
                            parseItem.check(frameId);
                            //如果包含载荷，则进入载荷解析模式，否则直接进入校验码模式
                            if ((parseItem.getNetCode() & 1) == 1) {
                                //包含payload
                                parseStatus = CanParseType.PAYLOAD;
                                if (parseBuffer.length - pointIndex < 8) {
                                    continueFlag = false;
                                }
                            } else {
                                parseStatus = CanParseType.CHECKSUM;
                            }
                            break;
                        case PAYLOAD:
                            //等待完整的载荷到达后再解析
                            if (parseBuffer.length - pointIndex < 8) {
                                continueFlag = false;
                                break;
                            }
                            // The payload is always 8 bytes on the wire, whatever the data length.
                            byte[] payload = Arrays.copyOfRange(parseBuffer, pointIndex, pointIndex + 8);
                            pointIndex += 8;
                            parseItem.setPayload(payload);
                            parseItem.check(payload);
                            parseStatus = CanParseType.CHECKSUM;
                            break;
                        case CHECKSUM:
                            byte msgChecksum = parseBuffer[pointIndex++];
                            // On a match the frame is consumed and routed by node type. On a
                            // mismatch parsing restarts one byte after the frame start, so a false
                            // 0xFE inside data is skipped.
                            if ((msgChecksum & 0xFF) == parseItem.getChecksum()) {
                                parseIndex = pointIndex;
                                AbstractCanNode handleNode = subNodes.get(parseItem.getNodeType());
                                if (handleNode != null) {
                                    handleNode.receiveFromCan(parseItem);
                                } else {
                                    System.err.println(String.format("No handle node for Id %d", parseItem.getNodeType()));
                                }
                            } else {
                                pointIndex = ++parseIndex;
                            }
                            parseStatus = CanParseType.HEADER;
                            break;
                    }

                }
            }
            ServerManager.me().run(this, 1L, "parse");
        } else {
            ServerManager.me().run(this, "connect");
        }
    }

    /**
     * 加载子节点
     */
    private void loadSubNode() {
        // Instantiates every concrete AbstractCanNode subclass in this package that has a
        // (SerialPort, String...) constructor. Class names containing "$" (nested or anonymous)
        // are skipped. A later node with the same id replaces an earlier one.
        ClasspathPackageScanner scanner = new ClasspathPackageScanner("cn.dorvedor.module.driver.canbus");
        Set<String> classNames = scanner.getScanResult();
        for (String className : classNames) {
            if (className.contains("$")) continue;
            try {
                Class subNode = CanbusDriver.class.getClassLoader().loadClass(className);
                if (Sugar.checkInherit(subNode, AbstractCanNode.class)
                            && !Modifier.isAbstract(subNode.getModifiers())) {
                    Constructor constructor = subNode.getConstructor(SerialPort.class, String[].class);
                    if (constructor != null) {
                        AbstractCanNode subNodeInstance = (AbstractCanNode) constructor.newInstance(port, new String[]{});
                        ServerManager.me().register(subNodeInstance);
                        subNodes.put(subNodeInstance.getNodeId(), subNodeInstance);
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                // A failing class is reported and the remaining classes still load.
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新parseBuffer
     */
    private Boolean updateBuffer() {
        // Drops consumed bytes and appends new ones, shifting pointIndex by the same amount.
        // Example: length 20, parseIndex 12, pointIndex 15, 5 new bytes gives length 13 and
        // pointIndex 3.
        if (port.bytesAvailable() > 0) {
            byte[] readBuffer = new byte[port.bytesAvailable()];
            int numRead = port.readBytes(readBuffer, readBuffer.length);
            //移除已经解析过的缓存数据，通过跟踪数组解析指针，来清除缓存数据
            int numRemain = parseBuffer.length - parseIndex;
            byte[] newParseBuffer = new byte[numRemain + numRead];
            System.arraycopy(parseBuffer, parseIndex, newParseBuffer, 0, numRemain);
            System.arraycopy(readBuffer, 0, newParseBuffer, numRemain, numRead);
            parseBuffer = newParseBuffer;
            pointIndex -= parseIndex;
            parseIndex = 0;
            return true;
        }
        // With no new bytes the buffered partial frame waits for the next poll.
        return false;
    }

    /**
     * Returns the first port whose description contains the marker text, or null, which makes
     * connect retry.
     */
    private String findPort() {
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort p : ports) {
            if (p.getDescriptivePortName().contains("Dorvedor Virtual ComPort")) {
                return p.getSystemPortName();
            }
        }
        return null;
    }
}
