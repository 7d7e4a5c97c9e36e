/*
 * Exercises Comm below ModuleControl in three ways: both CRC routines against fixed check values,
 * escaping of AA, 55 and FF bytes in sent and received frames, and the ways a pending reply is
 * dropped before the next command. The frame test opens the modelled reader through SetupComPort
 * and sends and reads in strict pairs. The last test feeds raw bytes into a shadow socket to see
 * what ReceiveCommand rejects. reply and amount are reused by every receive, and amount counts the
 * frame from its AA through its 55.
 */
package com.albera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommTest {
    private final Comm comm = new Comm();
    private final byte[] reply = new byte[1024];
    private final int[] amount = new int[1];

    @Test
    public void crcFormsGiveTheirCatalogueCheckValues() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[] {(byte) 0xD6, 0x4E}, comm.CRC16Calculation(check));
        assertArrayEquals(new byte[] {0x6E, (byte) 0x90}, comm.Cal_CRC(check));
        // bytes with bit 7 set are data, not sign bits
        assertArrayEquals(new byte[] {(byte) 0xDB, 0x43},
                comm.Cal_CRC(new byte[] {(byte) 0xAA, 0x55, (byte) 0xFF, (byte) 0x80}));
    }

    @Test
    public void framesAreEscapedBothWaysAndClearBufferAndBeforeStopDropAStaleReply() throws Exception {
        assertTrue(comm.SetupComPort(ModuleControlTest.MAC));
        // SetPower 0x55: the reader takes the frame only if that 55 goes out escaped
        assertTrue(comm.SendCommand(new byte[] {(byte) 0xAA, 4, 2, 0, 0x55, 0x55}, 6));
        assertTrue(comm.ReceiveCommand(reply, amount));
        // The reply is AA 03 02 00 55, so amount includes the AA and the 55 around the three frame
        // bytes.
        assertEquals(5, amount[0]);
        assertTrue(comm.SendCommand_1(new byte[] {(byte) 0xAA, 2, 1, 0x55}, 4));
        assertTrue(comm.ReceiveCommand(reply, amount));
        // reply[4] is the power byte, after AA, LEN, command and status. Reading back 0x55 shows
        // that the escaped write arrived and that ReceiveCommand un-escapes it.
        assertEquals(0x55, reply[4]);

        assertTrue(comm.SendCommand_stop(new byte[] {(byte) 0xAA, 2, 1, 0x55}, 4));
        // The sleep lets the reply to the first frame arrive and sit unread, so clearBuffer has a
        // stale reply to drop. The next reply must then carry command 0x12, not 1.
        Thread.sleep(200);
        comm.clearBuffer();
        assertTrue(comm.SendCommand_stop(new byte[] {(byte) 0xAA, 2, 0x12, 0x55}, 4));
        assertTrue(comm.ReceiveCommand(reply, amount));
        assertEquals(0x12, reply[2]);

        // BeforeStop reads what is pending, then returns while the link stays open; on its own
        // thread, which reads the next reply too, since a pipe refuses writes once its reader ends
        assertTrue(comm.SendCommand_stop(new byte[] {(byte) 0xAA, 2, 1, 0x55}, 4));
        Thread.sleep(200);
        Thread stop = new Thread(() -> {
            comm.BeforeStop();
            if (comm.SendCommand_stop(new byte[] {(byte) 0xAA, 2, 0x12, 0x55}, 4)) {
                comm.ReceiveCommand(reply, amount);
            }
        });
        // Zeroed so that only the thread's own ReceiveCommand can set reply[2] to 0x12.
        reply[2] = 0;
        stop.setDaemon(true);
        stop.start();
        // If the join times out, the thread is still alive and the next assertion fails instead of
        // the test hanging.
        stop.join(8000);
        assertFalse(stop.isAlive());
        assertEquals(0x12, reply[2]);
        comm.CloseComPort();
    }

    @Test
    public void receiveRefusesABadCrcAndARawAaInsideAFrame() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        comm.InitInAndOutStream(socket);
        OutputStream reader = pipes.getInputStreamFeeder();

        // A well-formed reply: LEN 6, command 0x81, status 0 and one data byte, with the CRC over
        // the LEN-to-data bytes filling slots 5 and 6.
        byte[] good = {(byte) 0xAA, 6, (byte) 0x81, 0, 0x1E, 0, 0, 0x55};
        byte[] crc = comm.CRC16Calculation(new byte[] {6, (byte) 0x81, 0, 0x1E});
        good[5] = crc[0];
        good[6] = crc[1];
        reader.write(good);
        reader.flush();
        assertTrue(comm.ReceiveCommand(reply, amount));
        assertEquals(8, amount[0]);

        // One CRC byte is changed, so the first of the next two frames fails its check. The second
        // frame is rejected for the raw AA inside its body.
        good[6]++;
        reader.write(good);
        reader.write(new byte[] {(byte) 0xAA, 4, 1, (byte) 0xAA, 0x1E, 0x55});
        reader.flush();
        assertFalse(comm.ReceiveCommand(reply, amount));
        assertFalse(comm.ReceiveCommand(reply, amount));
    }
}
