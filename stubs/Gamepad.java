/*
 * Stand-in for the Logitech F710 gamepad's Linux joystick device (/dev/input/js0), read by LogietchF710X.
 * It is not the pad: it writes the 8-byte joystick events (u32 time ms, s16 value, u8 type 0x01 button / 0x02 axis,
 * u8 number; little endian) to a FIFO made with mkfifo. Typed lines: "axis N value" (-32767..32767), "button N value" (0/1).
 * Run: java stubs/Gamepad.java <fifo>
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Scanner;

public class Gamepad {

    public static void main(String[] args) throws IOException {
        System.out.println("Gamepad on " + args[0] + "; type \"axis N value\" or \"button N value\", e.g. \"axis 1 -32767\" (left stick up)");
        OutputStream out = new FileOutputStream(args[0]);
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            String[] parts = scanner.nextLine().trim().split("\\s+");
            if (parts.length != 3 || !(parts[0].equals("axis") || parts[0].equals("button"))) {
                System.out.println("type: axis N value | button N value");
                continue;
            }
            ByteBuffer event = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            event.putInt((int) System.currentTimeMillis());
            event.putShort(Short.parseShort(parts[2]));
            event.put((byte) (parts[0].equals("button") ? 0x01 : 0x02));
            event.put(Byte.parseByte(parts[1]));
            out.write(event.array());
            out.flush();
        }
    }
}
