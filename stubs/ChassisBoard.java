/*
 * Stand-in for the two-wheel chassis board (DorvedorProIDriver's peer). It is not the real board: on its end of a
 * socat pty pair it sends, every 20 ms (the board's 50 Hz PID rate), a velocity frame (DriverUtil's layout, message
 * 0x01) with its two 16-bit wheel encoders, which advance each tick by the left and right values of the last velocity
 * frame received, wrapping at 16 bits. It prints each frame received; a typed "error" sends an error frame (0xFF).
 * Run: java stubs/ChassisBoard.java <its end of the pty pair>
 */

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class ChassisBoard {
    static OutputStream out;
    static volatile short left, right;
    static short leftEncoder, rightEncoder;
    static int seq;

    public static void main(String[] args) throws Exception {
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
        Thread pid = new Thread(() -> {
            try {
                while (true) {
                    leftEncoder += left;
                    rightEncoder += right;
                    send(0x01, new byte[]{(byte) (leftEncoder >> 8), (byte) leftEncoder, (byte) (rightEncoder >> 8),
                            (byte) rightEncoder, 0, 0, 0, 0});
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("stopped: " + e);
            }
        });
        pid.setDaemon(true);
        pid.start();
        System.out.println("ChassisBoard on " + args[0] + "; type \"error\" to send an error frame");
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            if (scanner.nextLine().trim().equals("error")) {
                send(0xFF, new byte[]{1});
                System.out.println("sent error frame");
            }
        }
        pid.join();
    }

    static void readFrames(InputStream in) throws IOException {
        while (true) {
            if (in.read() != 0x55 || in.read() != 0xAA) {
                continue;
            }
            int length = in.read();
            if (length < 1) {
                throw new IOException("end of stream");
            }
            byte[] body = new byte[length + 1];
            int check = 0x55 ^ 0xAA ^ length;
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) in.read();
                check ^= body[i] & 0xFF;
            }
            int checksum = in.read();
            StringBuilder hex = new StringBuilder();
            for (byte b : body) {
                hex.append(String.format("%02x ", b));
            }
            int msgId = body[1] & 0xFF;
            if (check != checksum) {
                System.out.println("received " + hex + "(bad checksum, dropped)");
            } else if (msgId == 0x01) {
                left = (short) ((body[2] & 0xFF) << 8 | body[3] & 0xFF);
                right = (short) ((body[4] & 0xFF) << 8 | body[5] & 0xFF);
                System.out.printf("received velocity left %d right %d (encoders %d %d)%n", left, right,
                        leftEncoder & 0xFFFF, rightEncoder & 0xFFFF);
            } else {
                System.out.println("received message " + String.format("0x%02x: ", msgId) + hex);
            }
        }
    }

    static synchronized void send(int msgId, byte[] params) throws IOException {
        byte[] frame = new byte[params.length + 6];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) (params.length + 1);
        frame[3] = (byte) (seq = seq % 255 + 1);
        frame[4] = (byte) msgId;
        System.arraycopy(params, 0, frame, 5, params.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        out.write(frame);
        out.flush();
    }
}
