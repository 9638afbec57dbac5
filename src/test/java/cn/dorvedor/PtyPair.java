package cn.dorvedor;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * A socat pseudo-terminal pair: the program opens {@link #driverPath}, the test plays the device on the other end.
 */
public class PtyPair implements AutoCloseable {
    public final String driverPath;
    private final Process socat;
    private final SerialPort device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public PtyPair() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        driverPath = dir + "/driver";
        String devicePath = dir + "/device";
        // raw,echo=0 passes bytes unchanged with nothing echoed back. inheritIO shows socat's
        // errors in the test output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + driverPath, "pty,raw,echo=0,link=" + devicePath)
                .inheritIO().start();
        // socat creates the links asynchronously, so this waits up to 100 × 50 ms = 5 s. If they
        // never appear, openPort below fails.
        for (int i = 0; i < 100 && !(new File(driverPath).exists() && new File(devicePath).exists()); i++) {
            Thread.sleep(50);
        }
        device = SerialPort.getCommPort(devicePath);
        if (!device.openPort()) {
            throw new IllegalStateException("cannot open " + devicePath);
        }
    }

    /** The bytes followed by the XOR of those from index {@code from} on, as the devices check their frames. */
    public static int[] withXor(int from, int... bytes) {
        // The extra slot starts at 0: withXor(1, 0xFE, 0x01, 0x02) gives FE 01 02 03.
        int[] frame = java.util.Arrays.copyOf(bytes, bytes.length + 1);
        for (int i = from; i < bytes.length; i++) {
            frame[bytes.length] ^= bytes[i];
        }
        return frame;
    }

    public void write(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        device.writeBytes(data, data.length);
    }

    /** Everything the program wrote since the last clear. */
    public synchronized byte[] received() {
        // Bytes accumulate across calls until clear, so await and count see everything written
        // since then.
        while (device.bytesAvailable() > 0) {
            byte[] chunk = new byte[device.bytesAvailable()];
            received.write(chunk, 0, device.readBytes(chunk, chunk.length));
        }
        return received.toByteArray();
    }

    public synchronized void clear() {
        // Drains pending bytes first so they are discarded too and not picked up after the reset.
        received();
        received.reset();
    }

    /** Waits up to 5 s until the program wrote these bytes (-1 matches any byte); returns where they start. */
    public int await(int... expected) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            int index = indexOf(received(), expected, 0);
            if (index >= 0) {
                return index;
            }
        }
        throw new AssertionError("never received " + hex(expected) + "; got " + hex(received()));
    }

    public int count(int... expected) {
        byte[] data = received();
        int count = 0;
        // Resumes at i + 1, so overlapping matches each count.
        for (int i = indexOf(data, expected, 0); i >= 0; i = indexOf(data, expected, i + 1)) {
            count++;
        }
        return count;
    }

    private static int indexOf(byte[] data, int[] expected, int from) {
        search:
        for (int i = from; i + expected.length <= data.length; i++) {
            for (int j = 0; j < expected.length; j++) {
                // Compared as bytes, so 0xFE matches the signed -2 read from the port.
                if (expected[j] != -1 && (byte) expected[j] != data[i + j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    private static String hex(int[] data) {
        StringBuilder sb = new StringBuilder();
        for (int b : data) {
            // Masked so every value prints as exactly two hex digits.
            sb.append(b == -1 ? "?? " : String.format("%02X ", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public void close() {
        device.closePort();
        socat.destroy();
    }
}
