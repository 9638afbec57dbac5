/*
 * Stand-in for the USART touch screen (USARTDriver's peer). It is not the real screen: on its end of a socat pty
 * pair it prints each command received (GB2312 text up to FF FF FF), and a typed line "page msg [payload bytes...]"
 * sends that touch event as FA 55 page msg len payload FF FF FF.
 * Run: java stubs/UsartScreen.java <its end of the pty pair>
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Scanner;

public class UsartScreen {

    public static void main(String[] args) throws IOException {
        OutputStream out = new FileOutputStream(args[0]);
        InputStream in = new FileInputStream(args[0]);
        Thread reader = new Thread(() -> {
            try {
                readCommands(in);
            } catch (IOException e) {
                System.out.println("closed: " + e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("UsartScreen on " + args[0] + "; type \"page msg [payload bytes...]\", e.g. \"0 1 0\" to press start");
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            String[] parts = scanner.nextLine().trim().split("\\s+");
            if (parts.length < 2) {
                System.out.println("type: page msg [payload bytes...]");
                continue;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xFA);
            frame.write(0x55);
            frame.write(Integer.decode(parts[0]));
            frame.write(Integer.decode(parts[1]));
            frame.write(parts.length - 2);
            for (int i = 2; i < parts.length; i++) {
                frame.write(Integer.decode(parts[i]));
            }
            frame.write(new byte[]{-1, -1, -1});
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    static void readCommands(InputStream in) throws IOException {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        int ends = 0;
        for (int b = in.read(); b >= 0; b = in.read()) {
            if (b != 0xFF) {
                command.write(b);
                ends = 0;
            } else if (++ends == 3) {
                System.out.println("command: " + new String(command.toByteArray(), Charset.forName("GB2312")));
                command.reset();
                ends = 0;
            }
        }
        throw new IOException("end of stream");
    }
}
