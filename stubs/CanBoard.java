/*
 * Stand-in for the CAN-to-serial adapter board and the nodes behind it (VCU 0x10, ECU 0x11, TCU 0x12, MCU 0x13).
 * It is not the real board: it speaks CanParseItem's frame layout on its end of a socat pty pair and answers
 * from what it was sent. Run: java stubs/CanBoard.java <its end of the pty pair>
 * A typed line of 8 hex bytes is sent as an MCU gamepad frame (message 1, node 0).
 */

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class CanBoard {
    static final int VCU = 0x10, ECU = 0x11, TCU = 0x12, MCU = 0x13, BROADCAST = 63;
    static OutputStream out;
    static int[] wheelSpeed = new int[2];
    static int[] wheelEncoder = new int[2];
    static short spinEncoder;
    static int received;

    public static void main(String[] args) throws IOException {
        out = new FileOutputStream(args[0]);
        InputStream in = new FileInputStream(args[0]);
        Thread reader = new Thread(() -> {
            try {
                readFrames(in);
            } catch (IOException e) {
                System.out.println("closed: " + e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("CanBoard on " + args[0] + "; type 8 hex bytes to send an MCU gamepad frame");
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            String[] parts = scanner.nextLine().trim().split("\\s+");
            if (parts.length != 8) {
                System.out.println("type 8 hex bytes, e.g. 00 00 00 00 00 7f 00 00");
                continue;
            }
            byte[] payload = new byte[8];
            for (int i = 0; i < 8; i++) {
                payload[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            send(MCU, 0, 1, payload);
        }
    }

    static void readFrames(InputStream in) throws IOException {
        while (true) {
            if (in.read() != 0xFE) {
                continue;
            }
            int b1 = in.read(), b2 = in.read(), msgId = in.read(), frame = in.read();
            int netCode = b1 >> 5, nodeType = (b1 & 0x03) << 4 | b2 >> 4, node = b2 & 0x0F;
            byte[] payload = new byte[(netCode & 1) == 1 ? 8 : 0];
            int check = b1 ^ b2 ^ msgId ^ frame;
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) in.read();
                check ^= payload[i] & 0xFF;
            }
            int checksum = in.read();
            if (checksum < 0) {
                throw new IOException("end of stream");
            }
            System.out.printf("received node type 0x%02x node %d message 0x%02x payload %s%s%n", nodeType, node, msgId,
                    hex(payload), check == checksum ? "" : " (bad checksum, dropped)");
            if (check == checksum) {
                received++;
                answer(nodeType, node, msgId, payload);
            }
        }
    }

    static void answer(int nodeType, int node, int msgId, byte[] payload) throws IOException {
        if (nodeType == BROADCAST && msgId == 0x80) {
            for (int type : new int[]{VCU, ECU, TCU, MCU}) {
                send(type, 0, 128, status());
            }
        } else if (nodeType == ECU && msgId == 1 && node < 2) {
            wheelSpeed[node] = (payload[0] & 0xFF) << 24 | (payload[1] & 0xFF) << 16 | (payload[2] & 0xFF) << 8 | payload[3] & 0xFF;
        } else if (nodeType == ECU && (msgId == 5 || msgId == 6)) {
            for (int wheel = 0; wheel < 2; wheel++) {
                if (msgId == 6) {
                    wheelEncoder[wheel] += wheelSpeed[wheel];
                }
                int value = msgId == 5 ? wheelSpeed[wheel] : wheelEncoder[wheel];
                send(ECU, wheel, msgId, new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
            }
        } else if (nodeType == ECU && msgId == 128) {
            send(ECU, 0, 128, status());
        } else if (nodeType == TCU && msgId == 1 && node == 0) {
            spinEncoder = (short) ((payload[0] & 0xFF) << 8 | payload[1] & 0xFF);
        } else if (nodeType == TCU && msgId == 3) {
            send(TCU, 0, 3, new byte[]{(byte) (spinEncoder >> 8), (byte) spinEncoder});
        } else if (nodeType == TCU && msgId == 128) {
            send(TCU, 0, 128, status());
        }
    }

    /** a status payload: bytes 2 and 3 hold the count of good frames received so far */
    static byte[] status() {
        return new byte[]{0, 0, (byte) (received >> 8), (byte) received};
    }

    static synchronized void send(int nodeType, int node, int msgId, byte[] data) throws IOException {
        byte[] frame = new byte[14];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) (1 << 5 | nodeType >> 4);
        frame[2] = (byte) ((nodeType & 0x0F) << 4 | node);
        frame[3] = (byte) msgId;
        System.arraycopy(data, 0, frame, 5, data.length);
        for (int i = 1; i < 13; i++) {
            frame[13] ^= frame[i];
        }
        out.write(frame);
        out.flush();
        System.out.printf("sent     node type 0x%02x node %d message 0x%02x payload %s%n", nodeType, node, msgId, hex(data));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString().trim();
    }
}
