/*
 * Drives one reader session through ModuleControl in the order an app needs it: connect first,
 * then identity, RF power, an inventory closed by UhfStopOperation, a write and read-back on the
 * first tag seen, and disconnect last. Every Uhf call reports success as a boolean and returns its
 * results through arrays the caller allocates, so each buffer is sized before the call. A step
 * that depends on an earlier one is skipped when that one failed.
 */
import com.albera.Function;
import com.albera.ModuleControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * What an app does with the library: connect, ask the reader who it is, set the RF power, take an
 * inventory, write and read back a tag's User memory, disconnect. Run under Robolectric against
 * the reader stand-in in stubs/: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    /**
     * The flagCrc argument of every call; 1 selects the CRC-checked frame mode, as CRC does in
     * ModuleControlTest.
     */
    private static final byte CRC = 1;
    private final Function fun = new Function();

    private String hex(byte[] bytes) {
        return fun.bytesToHexString(bytes, bytes.length);
    }

    @Test
    public void run() {
        ModuleControl reader = new ModuleControl();
        // The connect call fills this with the PA status byte.
        byte[] paStatus = new byte[1];
        if (!reader.UhfReaderConnect("20:19:03:10:00:01", paStatus, CRC)) {
            System.out.println("no reader at 20:19:03:10:00:01");
            return;
        }
        System.out.println("connected, PA status " + paStatus[0]);

        // The sizes match what ModuleControlTest expects: 6 serial bytes, 3 version numbers and a
        // 12-byte UID.
        byte[] serial = new byte[6], version = new byte[3], uid = new byte[12];
        if (reader.UhfGetVersion(serial, version, CRC) && reader.UhfGetReaderUID(uid, CRC)) {
            System.out.println("version " + version[0] + "." + version[1] + "." + version[2]
                    + ", serial " + hex(serial) + ", UID " + hex(uid));
        }

        byte[] power = new byte[1];
        if (reader.UhfSetPower((byte) 0, (byte) 27, CRC) && reader.UhfGetPower(power, CRC)) {
            System.out.println("RF power " + power[0]);
        }

        // tags answer until none is left: the last read waits out the 5-second limit
        byte[] lenUii = new byte[1], uii = new byte[64], first = null;
        if (reader.UhfStartInventory((byte) 1, (byte) 4, CRC)) {
            while (reader.UhfReadInventory(lenUii, uii)) {
                // lenUii holds the UII length the read just reported, so only that many bytes of
                // the 64-byte buffer belong to this tag.
                byte[] tag = Arrays.copyOf(uii, lenUii[0]);
                System.out.println("tag " + hex(tag));
                first = first == null ? tag : first;
            }
            // Ends the running inventory before any other job is sent.
            reader.UhfStopOperation(CRC);
        }

        if (first != null) {
            // Bank 3 is User memory (USER in ModuleControlTest), and ptr {0} starts at word 0. The
            // count 2 means two 16-bit words, so words and read each hold 4 bytes.
            byte[] password = new byte[4], ptr = {0}, error = new byte[1], words = {0x12, 0x34, 0x56, 0x78};
            byte[] read = new byte[words.length];
            if (reader.UhfWriteDataByEPC(password, (byte) 3, ptr, (byte) 2, first, words, error, CRC)
                    && reader.UhfReadDataByEPC(password, (byte) 3, ptr, (byte) 2, first, read, error, CRC)) {
                System.out.println("User words 0-1 of the first tag: " + hex(read));
            }
        }
        System.out.println(reader.UhfReaderDisconnect() ? "disconnected" : "disconnect failed");
    }
}
