/*
 * Checks the bytes the controller puts on the line by running a Python stub head at the
 * RS485_DEVICE path, which prints each byte it receives as hex. A reader thread splits the stub's
 * output into a queue of single-byte tokens, and heard takes them from that queue in order. Each
 * test opens the controller, issues commands and compares the next bytes. The after-each hook
 * closes the port and empties the queue, so leftovers from one test are dropped before the next
 * one starts.
 */
package com.ixrifen.rs485control;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the stand-in PTZ head (stubs/ptz_head.py) at RS485_DEVICE through the native library. */
class Rs485ControllerTest {
    static final Path DEVICE = Path.of(System.getenv("RS485_DEVICE"));
    static final BlockingQueue<String> HEARD = new LinkedBlockingQueue<>(); // bytes in hex
    static Process head;

    final Rs485Controller controller = new Rs485Controller();

    @BeforeAll
    static void startHead() throws Exception {
        // A stale path is removed first, so the wait loop below ends only once this run's stub has
        // created it.
        Files.deleteIfExists(DEVICE);
        head = new ProcessBuilder("python3", "stubs/ptz_head.py", DEVICE.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The thread is a daemon, so its blocked read cannot keep the JVM alive after the tests
        // finish.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(head.getInputStream()))
                .lines().forEach(line -> HEARD.addAll(List.of(line.split(" ")))));
        reader.setDaemon(true);
        reader.start();
        // Polls up to 250 times at 20 ms, about 5 seconds, and carries on even if the path never
        // appears.
        for (int i = 0; i < 250 && !Files.exists(DEVICE); i++)
            Thread.sleep(20);
    }

    @AfterAll
    static void stopHead() {
        head.destroy();
    }

    @AfterEach
    void close() {
        controller.yuntaiControllerClose();
        HEARD.clear();
    }

    /** The next n bytes that reached the head. */
    static String heard(int n) throws InterruptedException {
        StringJoiner bytes = new StringJoiner(" ");
        for (int i = 0; i < n; i++) {
            // Waits up to 5 seconds for each byte; null means nothing arrived in time, and the
            // failure message shows the bytes heard so far.
            String b = HEARD.poll(5, TimeUnit.SECONDS);
            assertNotNull(b, "only heard: " + bytes);
            bytes.add(b);
        }
        return bytes.toString();
    }

    /**
     * Sends the same command once under each framing on one controller, checking that the return
     * value equals the frame length and that exactly those bytes arrived. In the expected D frames
     * the last byte is the low byte of the sum of bytes 2 to 6, for example 01+00+08+00+20 = 29
     * for tiltUp. In the P frames it is the XOR of the first seven bytes, for example
     * a0^01^08^20^af = 26.
     */
    void assertSends(ToIntFunction<Rs485Controller> job, String frameD, String frameP) throws Exception {
        assertEquals(0, controller.yuntaiControllerOpen(Rs485Controller.PELCO_TYPE_D));
        assertEquals(Rs485Controller.PELCO_D_CMD_LEN, job.applyAsInt(controller));
        assertEquals(frameD, heard(Rs485Controller.PELCO_D_CMD_LEN));
        assertEquals(0, controller.yuntaiControllerOpen(Rs485Controller.PELCO_TYPE_P));
        assertEquals(Rs485Controller.PELCO_P_CMD_LEN, job.applyAsInt(controller));
        assertEquals(frameP, heard(Rs485Controller.PELCO_P_CMD_LEN));
    }

    @Test
    void tiltUp() throws Exception {
        assertSends(c -> c.tiltUp(0x20), "ff 01 00 08 00 20 29", "a0 01 00 08 00 20 af 26");
    }

    @Test
    void tiltDown() throws Exception {
        assertSends(c -> c.tiltDown(0x20), "ff 01 00 10 00 20 31", "a0 01 00 10 00 20 af 3e");
    }

    @Test
    void panLeft() throws Exception {
        assertSends(c -> c.panLeft(0x20), "ff 01 00 04 20 00 25", "a0 01 00 04 20 00 af 2a");
    }

    @Test
    void panRight() throws Exception {
        assertSends(c -> c.panRight(0x20), "ff 01 00 02 20 00 23", "a0 01 00 02 20 00 af 2c");
    }

    @Test
    void actionStop() throws Exception {
        assertSends(Rs485Controller::actionStop, "ff 01 00 00 00 00 01", "a0 01 00 00 00 00 af 0e");
    }

    @Test
    void lightOn() throws Exception {
        assertSends(c -> c.lightOn(0x40), "ff 01 00 09 00 40 4a", "a0 01 00 09 00 40 af 47");
    }

    @Test
    void openWriteCloseSendsRawBytes() throws Exception {
        byte[] frame = {0x0A, 0x0D, 0x11, 0x13, (byte) 0xFF, 0x00};
        assertEquals(0, controller.yuntaiControllerOpen(Rs485Controller.PELCO_TYPE_D));
        assertEquals(6, controller.yuntaiControllerWrite(frame, 6));
        assertEquals("0a 0d 11 13 ff 00", heard(6));
        // A count one past the array length throws instead of returning -1.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> controller.yuntaiControllerWrite(frame, 7));
        assertEquals(0, controller.yuntaiControllerClose());
    }

    @Test
    void writeAndCloseWithNoPortOpen() {
        assertEquals(-1, controller.yuntaiControllerWrite(new byte[] {1}, 1));
        assertEquals(-1, controller.yuntaiControllerClose());
    }

    @Test
    void openMissingDevice() throws Exception {
        // DEVICE is a symbolic link, so its target is saved and the finally block can restore the
        // link for later tests even when the assertion fails.
        Path slave = Files.readSymbolicLink(DEVICE);
        Files.delete(DEVICE);
        try {
            assertEquals(-1, controller.yuntaiControllerOpen(Rs485Controller.PELCO_TYPE_D));
        } finally {
            Files.createSymbolicLink(DEVICE, slave);
        }
    }

    @Test
    void unknownTypeSendsNothing() throws Exception {
        assertEquals(-1, controller.yuntaiControllerOpen(2));
        // with a port open, the unknown type still sends nothing
        assertEquals(0, controller.yuntaiControllerOpen(Rs485Controller.PELCO_TYPE_D));
        // Setting the field directly reaches the unknown-type path, because open refuses type 2.
        controller.pelcoProtocolType = 2;
        assertEquals(-1, controller.tiltUp(0x20));
        assertEquals(-1, controller.tiltDown(0x20));
        assertEquals(-1, controller.panLeft(0x20));
        assertEquals(-1, controller.panRight(0x20));
        assertEquals(-1, controller.actionStop());
        assertEquals(-1, controller.lightOn(0x40));
        // the next bytes heard are the stop frame below, so nothing was sent before it
        controller.pelcoProtocolType = Rs485Controller.PELCO_TYPE_D;
        controller.actionStop();
        assertEquals("ff 01 00 00 00 00 01", heard(7));
    }

    @Test
    void nextFrameTakesNewAddressAndChecksumWraps() throws Exception {
        assertEquals(0, controller.yuntaiControllerOpen(Rs485Controller.PELCO_TYPE_D));
        controller.actionStop();
        controller.addrCode = (byte) 0xFF;
        controller.tiltUp(0xFF);
        // The stop frame still carries address 01, so the new address only applies from the next
        // frame on. For tiltUp, 0xff+0x08+0xff = 518, whose low byte is 06.
        assertEquals("ff 01 00 00 00 00 01 ff ff 00 08 00 ff 06", heard(14));
        // as signed bytes the sum above is 6; here it is 262
        controller.addrCode = 0x7F;
        controller.tiltUp(0x7F);
        assertEquals("ff 7f 00 08 00 7f 06", heard(7));
    }
}
