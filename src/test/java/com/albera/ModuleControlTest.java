/*
 * Runs every ModuleControl job against ReaderStandIn, whose three tags are TAG[0] to TAG[2]. Each
 * test starts on a fresh PLAIN connection from connect() and ends with disconnect(). Most tests
 * switch between CRC and PLAIN from one call to the next, which shows that the frame mode is
 * chosen per call while the reader keeps its state. Results come back through the shared status,
 * error, lenUii, uii and data arrays, so each assertion reads what the call just before it wrote.
 * For answers the model never gives, answerNextRequestWith supplies one reply from a thread of the
 * test.
 */
package com.albera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import com.albera.standin.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Each job through ModuleControl, against the reader stand-in that the Bluetooth shadow opens. */
@RunWith(RobolectricTestRunner.class)
public class ModuleControlTest {
    /**
     * CommTest also uses this address for SetupComPort.
     */
    static final String MAC = "20:19:03:10:00:01";
    /**
     * The flagCrc values: CRC (1) asks for frames carrying a CRC, PLAIN (0) for frames without
     * one.
     */
    private static final byte PLAIN = 0, CRC = 1;
    /**
     * Memory bank numbers, in the form the bank argument takes them.
     */
    private static final byte RESERVED = 0, EPC = 1, USER = 3;
    /**
     * KILL and ACCESS match PASSWORDS, so once that is written to the reserved bank they unlock
     * the kill and the locked User area. NO_PASSWORD is what every other call sends.
     */
    private static final byte[] NO_PASSWORD = new byte[4], ACCESS = {0x0A, 0x0B, 0x0C, 0x0D}, KILL = {1, 2, 3, 4};
    /** The reserved bank: KILL, then ACCESS. */
    private static final byte[] PASSWORDS = {1, 2, 3, 4, 0x0A, 0x0B, 0x0C, 0x0D};
    /** Lock payload: mask and action bit of the User area's password write lock. */
    private static final byte[] LOCK_USER = {0, 0x08, 0x02};
    /**
     * The model's inventory order: 14 bytes per tag, ending in 01, 02 and 03, which the filter
     * test tells apart.
     */
    private static final byte[][] TAG = ReaderStandIn.UIIS;

    private final ModuleControl reader = new ModuleControl();
    /**
     * Shared outputs, overwritten by each call. uii holds 64 bytes, but only the first lenUii[0]
     * of them are the tag's UII.
     */
    private final byte[] status = new byte[1], error = new byte[1], lenUii = new byte[1], uii = new byte[64];
    private final byte[] data = new byte[1024];

    @Before
    public void connect() {
        assertTrue(reader.UhfReaderConnect(MAC, status, PLAIN));
    }

    @After
    public void disconnect() {
        reader.UhfReaderDisconnect();
    }

    /**
     * Builds a word pointer in its 1- or 2-byte form. Below 0x80 it is one byte. Otherwise the
     * first byte carries bit 7 plus the upper bits and the second byte carries the low 7 bits; for
     * example, 130 gives {0x81, 0x02} and 250 gives {0x81, 0x7A}.
     */
    private static byte[] ptr(int word) {
        return word < 0x80 ? new byte[] {(byte) word} : new byte[] {(byte) (0x80 | word >> 7), (byte) (word & 0x7F)};
    }

    /**
     * Reads cnt words and returns the 2 * cnt bytes they fill. Bytes of data past those can be
     * left over from earlier reads.
     */
    private byte[] readByEpc(byte[] tag, byte bank, int word, int cnt, byte flagCrc) {
        assertTrue(reader.UhfReadDataByEPC(NO_PASSWORD, bank, ptr(word), (byte) cnt, tag, data, error, flagCrc));
        return Arrays.copyOf(data, cnt * 2);
    }

    private byte[] uii() {
        return Arrays.copyOf(uii, lenUii[0]);
    }

    /** For an answer the stand-in never gives: the next request goes to a socket of the test's own, which replies. */
    private static void answerNextRequestWith(int... reply) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        new Comm().InitInAndOutStream(socket);
        Thread peer = new Thread(() -> {
            try {
                InputStream request = pipes.getOutputStreamSink();
                // Skips the request up to its closing 55. An FF escape is followed by one data
                // byte, which is read past so that an escaped 55 cannot end the frame early.
                for (int b = request.read(); b != 0x55; b = request.read()) {
                    if (b == 0xFF) {
                        request.read();
                    }
                }
                // Each int is written as one byte, exactly as given, with no CRC or escaping
                // added. The flush then sends the whole reply at once.
                for (int b : reply) {
                    pipes.getInputStreamFeeder().write(b);
                }
                pipes.getInputStreamFeeder().flush();
            } catch (IOException e) {
                // the test fails on the missing reply
            }
        });
        // A daemon thread, so a request that never comes does not keep the JVM running.
        peer.setDaemon(true);
        peer.start();
    }

    @Test
    public void connectAsksPaStatusAndDisconnects() {
        // A second connect, in CRC mode, on top of the one from connect() still succeeds and
        // reports PA status 0.
        assertTrue(reader.UhfReaderConnect(MAC, status, CRC));
        assertEquals(0, status[0]);
        // disconnect() runs once more afterwards; its result is not checked.
        assertTrue(reader.UhfReaderDisconnect());
    }

    @Test
    public void paStatus() {
        // Set to -1 first, so a 0 can only have come from the call.
        status[0] = -1;
        assertTrue(reader.UhfGetPaStatus(status, CRC));
        assertEquals(0, status[0]);
        // LEN 3 counts itself, the command byte and one more byte, which ModuleControl returns as
        // the PA status, here 1.
        answerNextRequestWith(0xAA, 3, 0, 1, 0x55);
        assertTrue(reader.UhfGetPaStatus(status, PLAIN));
        assertEquals(1, status[0]);
    }

    @Test
    public void powerSetThenRead() {
        byte[] power = new byte[1];
        assertTrue(reader.UhfSetPower((byte) 0, (byte) 0x1E, CRC));
        // Read in the other mode than the write, because the power lives in the reader, not in the
        // frame mode.
        assertTrue(reader.UhfGetPower(power, PLAIN));
        assertEquals(0x1E, power[0]);
    }

    @Test
    public void frequencySetThenRead() {
        byte[][] got = new byte[6][2];
        // The seven bytes 1, 0, 03 66, 20, 2, 0 go out as six fields, and only the third field is
        // two bytes wide.
        assertTrue(reader.UhfSetFrequency((byte) 1, (byte) 0, new byte[] {0x03, 0x66}, (byte) 20, (byte) 2, (byte) 0, PLAIN));
        assertTrue(reader.UhfGetFrequency(got[0], got[1], got[2], got[3], got[4], got[5], CRC));
        // Each field comes back in a two-byte array. One-byte fields fill only the first byte, and
        // the second stays 0 from new byte[6][2].
        assertArrayEquals(new byte[][] {{1, 0}, {0, 0}, {0x03, 0x66}, {20, 0}, {2, 0}, {0, 0}}, got);
    }

    @Test
    public void readerIdentity() {
        byte[] uid = new byte[12], serial = new byte[6], version = new byte[3];
        assertTrue(reader.UhfGetReaderUID(uid, CRC));
        assertTrue(reader.UhfGetVersion(serial, version, PLAIN));
        assertArrayEquals(ReaderStandIn.UID, uid);
        assertArrayEquals(ReaderStandIn.SERIAL, serial);
        assertArrayEquals(ReaderStandIn.VERSION, version);
    }

    @Test
    public void inventoryListsEveryTagAndStopsInBothModes() {
        // Each UhfReadInventory returns the next tag's UII, in TAG order.
        assertTrue(reader.UhfStartInventory((byte) 1, (byte) 4, CRC));
        for (byte[] tag : TAG) {
            assertTrue(reader.UhfReadInventory(lenUii, uii));
            assertArrayEquals(tag, uii());
        }
        assertTrue(reader.UhfStopOperation(CRC));
        // This inventory is stopped after one tag while the replies for the other two are still
        // pending, and the stop must succeed anyway.
        assertTrue(reader.UhfStartInventory((byte) 0, (byte) 0, PLAIN));
        assertTrue(reader.UhfReadInventory(lenUii, uii));
        assertArrayEquals(TAG[0], uii());
        assertTrue(reader.UhfStopOperation(PLAIN));
    }

    @Test
    public void singleTagInventory() {
        assertTrue(reader.UhfInventorySingleTag(lenUii, uii, PLAIN));
        assertArrayEquals(TAG[0], uii());
    }

    @Test
    public void tagDataByEpc() {
        byte[] words = {0x12, 0x34, (byte) 0xAA, 0x55, (byte) 0xFF, 0};
        // The words contain AA, 55 and FF, so both the write frame and the read reply need those
        // bytes escaped.
        assertTrue(reader.UhfWriteDataByEPC(NO_PASSWORD, USER, ptr(4), (byte) 3, TAG[1], words, error, CRC));
        assertArrayEquals(words, readByEpc(TAG[1], USER, 4, 3, PLAIN));
        // Erasing 2 of the 3 words zeroes words 4 and 5 only; word 6 keeps FF 00.
        assertTrue(reader.UhfEraseDataByEPC(NO_PASSWORD, USER, ptr(4), (byte) 2, TAG[1], error, CRC));
        assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) 0xFF, 0}, readByEpc(TAG[1], USER, 4, 3, CRC));

        // a block write of the whole EPC bank from word 0 (CRC word, PC, EPC) changes the UII
        byte[] bank = {0, 0, 0x30, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] written = new byte[1], newUii = new byte[14];
        // 8 words from word 0 cover the whole 16-byte EPC bank. newUii receives the UII after the
        // write, which is bytes 2 to 15 of bank.
        assertTrue(reader.UhfBlockWriteDataByEPC(NO_PASSWORD, EPC, ptr(0), (byte) 8, TAG[1], bank, error, status,
                written, newUii, PLAIN));
        assertArrayEquals(Arrays.copyOfRange(bank, 2, 16), newUii);
        byte[] count = new byte[2];
        // The tag is addressed by newUii, so it now answers to its new UII. Reading to the end of
        // the bank from word 1 gives 7 words, a count of 14 bytes.
        assertTrue(reader.UhfReadMaxDataByEPC(NO_PASSWORD, EPC, ptr(1), newUii, count, data, error, CRC));
        assertArrayEquals(new byte[] {0, 14}, count);
        assertArrayEquals(newUii, Arrays.copyOf(data, 14));

        // 82: the first 2 of 3 EPC words written, no error code
        answerNextRequestWith(0xAA, 4, 0x19, 0x82, 2, 0x55);
        byte[] epc = {1, 1, 2, 2, 3, 3};
        assertFalse(reader.UhfBlockWriteDataByEPC(NO_PASSWORD, EPC, ptr(2), (byte) 3, TAG[0], epc, error, status,
                written, newUii, PLAIN));
        // The test expects status 0x82 taken straight from the reply and error -1 because the
        // reply carried no error byte. newUii is TAG[0] with bytes 2 to 5 replaced by the 4
        // written bytes: the UII starts at the PC word, word 1, so EPC word 2 is UII byte 2.
        assertEquals((byte) 0x82, status[0]);
        assertEquals(-1, error[0]);
        assertEquals(2, written[0]);
        byte[] partly = TAG[0].clone();
        System.arraycopy(epc, 0, partly, 2, 4);
        assertArrayEquals(partly, newUii);
    }

    @Test
    public void lockedUserBankNeedsTheAccessPasswordAndAKilledTagLeavesTheInventory() {
        // The reserved bank is not locked yet, so writing the passwords needs no password.
        assertTrue(reader.UhfWriteDataByEPC(NO_PASSWORD, RESERVED, ptr(0), (byte) 4, TAG[2],
                PASSWORDS, error, PLAIN));
        assertTrue(reader.UhfLockMemByEPC(NO_PASSWORD, LOCK_USER, TAG[2], error, CRC));
        // 0x04 is the code the model returns when a locked word is written without the right
        // access password.
        assertFalse(reader.UhfWriteDataByEPC(NO_PASSWORD, USER, ptr(0), (byte) 1, TAG[2], new byte[2], error, CRC));
        assertEquals(0x04, error[0]);
        assertTrue(reader.UhfWriteDataByEPC(ACCESS, USER, ptr(0), (byte) 1, TAG[2], new byte[] {7, 7}, error, PLAIN));

        // The kill is refused without the kill password and then done with KILL. Afterwards the
        // inventory lists only TAG[0] and TAG[1], and a read addressed by TAG[2]'s EPC fails
        // because no tag in the field matches it.
        assertFalse(reader.UhfKillTagByEPC(NO_PASSWORD, TAG[2], error, PLAIN));
        assertTrue(reader.UhfKillTagByEPC(KILL, TAG[2], error, CRC));
        assertTrue(reader.UhfStartInventory((byte) 0, (byte) 0, PLAIN));
        for (int i = 0; i < 2; i++) {
            assertTrue(reader.UhfReadInventory(lenUii, uii));
            assertArrayEquals(TAG[i], uii());
        }
        assertTrue(reader.UhfStopOperation(PLAIN));
        assertFalse(reader.UhfReadDataByEPC(NO_PASSWORD, USER, ptr(0), (byte) 1, TAG[2], data, error, PLAIN));
    }

    @Test
    public void dataOfTheSingleTag() {
        byte[] words = {0x55, 0x01, 0x02, (byte) 0xAA};
        // Single-tag calls act on the first tag in the field, TAG[0], and return its UII through
        // uii and lenUii.
        assertTrue(reader.UhfWriteDataToSingleTag(NO_PASSWORD, USER, ptr(10), (byte) 2, words, uii, lenUii, error, CRC));
        assertArrayEquals(TAG[0], uii());
        assertTrue(reader.UhfReadDataFromSingleTag(NO_PASSWORD, USER, ptr(10), (byte) 2, data, uii, lenUii, error, PLAIN));
        assertArrayEquals(words, Arrays.copyOf(data, 4));
        assertArrayEquals(TAG[0], uii());

        byte[] written = new byte[1];
        assertTrue(reader.UhfBlockWriteDataToSingleTag(NO_PASSWORD, USER, ptr(11), (byte) 1, new byte[] {9, 8}, uii,
                lenUii, status, error, written, PLAIN));
        // Word 10 is erased and word 11 was set by the block write, which gives {0, 0, 9, 8}
        // below.
        assertTrue(reader.UhfEraseDataFromSingleTag(NO_PASSWORD, USER, ptr(10), (byte) 1, uii, error, CRC));
        byte[] count = new byte[2];
        // From word 250 to the end of the 256-word User bank is 6 words, so count is {0, 12}. The
        // later read overwrites data but not count.
        assertTrue(reader.UhfReadMaxDataFromSingleTag(NO_PASSWORD, USER, ptr(250), count, data, uii, lenUii, error, CRC));
        assertTrue(reader.UhfReadDataFromSingleTag(NO_PASSWORD, USER, ptr(10), (byte) 2, data, uii, lenUii, error, CRC));
        assertArrayEquals(new byte[] {0, 0, 9, 8}, Arrays.copyOf(data, 4));
        assertArrayEquals(new byte[] {0, 12}, count);
        assertArrayEquals(TAG[0], uii());
    }

    @Test
    public void lockAndKillTheSingleTag() {
        assertTrue(reader.UhfWriteDataToSingleTag(NO_PASSWORD, RESERVED, ptr(0), (byte) 4,
                PASSWORDS, uii, lenUii, error, CRC));
        assertTrue(reader.UhfLockMemFromSingleTag(NO_PASSWORD, LOCK_USER, uii, error, PLAIN));
        // The same lock as in the by-EPC test, now applied to TAG[0] through its single-tag calls.
        assertFalse(reader.UhfEraseDataFromSingleTag(NO_PASSWORD, USER, ptr(0), (byte) 1, uii, error, PLAIN));
        assertEquals(0x04, error[0]);
        assertTrue(reader.UhfEraseDataFromSingleTag(ACCESS, USER, ptr(0), (byte) 1, uii, error, PLAIN));

        assertTrue(reader.UhfKillSingleTag(KILL, uii, error, CRC));
        // UhfKillSingleTag has no lenUii argument, so a fixed 14 bytes of uii are compared.
        assertArrayEquals(TAG[0], Arrays.copyOf(uii, 14));
        // TAG[0] is killed, so TAG[1] is now first in the field.
        assertTrue(reader.UhfInventorySingleTag(lenUii, uii, CRC));
        assertArrayEquals(TAG[1], uii());
    }

    @Test
    public void dataFromManyTags() {
        // EPC words 2 to 7, then the PC word as the second area
        assertTrue(reader.UhfStartReadDataFromMultiTag(NO_PASSWORD, EPC, ptr(2), (byte) 6, (byte) 1,
                new byte[] {EPC, 1, 1, 0, 0}, CRC));
        byte[] firstLen = new byte[2], first = new byte[64], secondLen = new byte[2], second = new byte[64];
        for (byte[] tag : TAG) {
            // Status 1 marks a reply with two areas. firstLen and secondLen are big-endian byte
            // counts: 12 for the six EPC words and 2 for the PC word.
            assertTrue(reader.UhfGetDataFromMultiTag(status, firstLen, first, secondLen, second, uii, lenUii));
            assertEquals(1, status[0]);
            assertArrayEquals(tag, uii());
            assertArrayEquals(new byte[] {0, 12}, firstLen);
            assertArrayEquals(Arrays.copyOfRange(tag, 2, 14), Arrays.copyOf(first, 12));
            assertArrayEquals(new byte[] {0, 2}, secondLen);
            assertArrayEquals(Arrays.copyOf(tag, 2), Arrays.copyOf(second, 2));
        }
        // a 64-word User area: 128 bytes, over what a signed byte holds, ending in each tag's last EPC word
        for (byte[] tag : TAG) {
            // Each tag's last EPC word, bytes 12 and 13 of its UII, goes to User word 63, which is
            // the last of the 64 words read next.
            assertTrue(reader.UhfWriteDataByEPC(NO_PASSWORD, USER, ptr(63), (byte) 1, tag, Arrays.copyOfRange(tag, 12, 14),
                    error, PLAIN));
        }
        // Option 0 asks for one area only, and status 0 below marks such a reply.
        assertTrue(reader.UhfStartReadDataFromMultiTag(NO_PASSWORD, USER, ptr(0), (byte) 64, (byte) 0, new byte[2], PLAIN));
        first = new byte[128];
        for (byte[] tag : TAG) {
            assertTrue(reader.UhfGetDataFromMultiTag(status, firstLen, first, secondLen, second, uii, lenUii));
            assertEquals(0, status[0]);
            // Each reply carries 2 + 128 + 14 data bytes, more than a one-byte LEN can count, so
            // this also covers the two-byte length.
            assertArrayEquals(new byte[] {0, (byte) 128}, firstLen);
            byte[] area = new byte[128];
            System.arraycopy(tag, 12, area, 126, 2);
            assertArrayEquals(area, first);
            assertArrayEquals(tag, uii());
        }
    }

    @Test
    public void registersSetSavedChangedResetThenRead() {
        byte[] reg = new byte[4];
        assertTrue(reader.UhfSetRegister(100, 4, new byte[] {1, 2, 3, 4}, status, PLAIN));
        assertTrue(reader.UhfSaveRegister(CRC));
        assertTrue(reader.UhfSetRegister(100, 4, new byte[] {9, 9, 9, 9}, status, CRC));
        // Reset restores the saved 1, 2, 3, 4, not the values written after the save.
        assertTrue(reader.UhfResetRegister(PLAIN));
        assertTrue(reader.UhfGetRegister(100, 4, status, reg, CRC));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, reg);
    }

    @Test
    public void longRegisterFramesInBothModes() {
        byte[] reg = new byte[512];
        for (byte flagCrc : new byte[] {CRC, PLAIN}) {
            // in plain mode the reply to 209 registers has the LEN 81 55, its second byte escaped
            byte[] first209 = new byte[209];
            // The plain reply is 3 + 209 = 212 bytes, so its two-byte LEN is 0x80 | (213 >> 7) =
            // 0x81 followed by 213 & 0x7F = 0x55. In CRC mode the 2 extra bytes make the second
            // byte 0x57.
            assertTrue(reader.UhfGetRegister(0, 209, status, first209, flagCrc));
            // A count of 0 reads from the address to the last register, which is all 512 here.
            assertTrue(reader.UhfGetRegister(0, 0, status, reg, flagCrc));
            // Each register holds its own index until written. The reset at the end of each pass
            // restores that for the next pass.
            for (int i = 0; i < 512; i++) {
                assertEquals((byte) i, reg[i]);
            }
            assertArrayEquals(Arrays.copyOf(reg, 209), first209);
            byte[] values = new byte[200];
            // The fill is 0x41 in the CRC pass and 0x40 in the plain pass, so the second pass
            // cannot succeed on the first pass's data.
            Arrays.fill(values, (byte) (0x40 + flagCrc));
            assertTrue(reader.UhfSetRegister(300, 200, values, status, flagCrc));
            assertTrue(reader.UhfGetRegister(300, 200, status, reg, flagCrc));
            assertArrayEquals(values, Arrays.copyOf(reg, 200));
            // 400 + 200 runs past register 511, so the write is refused with status 0x80.
            assertFalse(reader.UhfSetRegister(400, 200, values, status, flagCrc));
            assertEquals((byte) 0x80, status[0]);
            assertTrue(reader.UhfResetRegister(flagCrc));
        }
    }

    @Test
    public void filterAddedListedChosenThenOnlyTheMatchingTagAnswers() {
        // Srecord's fields are static, so setting them through the class fills the record that the
        // array holds.
        ModuleCommand.Srecord[] record = {new ModuleCommand.Srecord()};
        ModuleCommand.Srecord.Sindex = 1;
        ModuleCommand.Srecord.Slen = 9;
        ModuleCommand.Srecord.Bank = EPC;
        ModuleCommand.Srecord.Ptr = new byte[] {0x78, 0}; // bit 120: the EPC's last byte
        ModuleCommand.Srecord.Len = 8;
        ModuleCommand.Srecord.Mask = new byte[] {0x03};
        assertTrue(reader.UhfAddFilter(record, status, CRC));

        // Cleared so that the Bank and Len asserted below must come from the reader's answer.
        ModuleCommand.Srecord.Bank = 0;
        ModuleCommand.Srecord.Len = 0;
        // Lists indices 0 to 3. Only index 1 exists, so one record comes back, with status 0
        // marking it as the last.
        assertTrue(reader.UhfStartGetFilterByIndex((byte) 0, (byte) 4, status, PLAIN));
        assertTrue(reader.UhfReadFilterByIndex(status, record));
        assertEquals(0, status[0]);
        assertEquals(EPC, ModuleCommand.Srecord.Bank);
        assertEquals(0x78, ModuleCommand.Srecord.Ptr[0]);
        assertEquals(8, ModuleCommand.Srecord.Len);
        assertEquals(3, ModuleCommand.Srecord.Mask[0]);

        // Chooses filter 1 alone. From now on only a tag whose EPC bank byte 15 is 03 answers.
        assertTrue(reader.UhfSelectFilterByIndex((byte) 1, (byte) 1, status, CRC));
        assertTrue(reader.UhfStartInventory((byte) 0, (byte) 0, CRC));
        assertTrue(reader.UhfReadInventory(lenUii, uii));
        assertArrayEquals(TAG[2], uii()); // the last tag answers first: the others are filtered out
        assertTrue(reader.UhfStopOperation(CRC));

        // With record 1 deleted no filter applies, and TAG[0] answers first again.
        assertTrue(reader.UhfDeleteFilterByIndex((byte) 1, status, PLAIN));
        assertTrue(reader.UhfInventorySingleTag(lenUii, uii, PLAIN));
        assertArrayEquals(TAG[0], uii());
    }

    @Test
    public void sleep() {
        assertTrue(reader.UhfEnterSleepMode(CRC));
    }

    @Test
    public void updateFailsOnAWrongRn32AndCommitsWhenComplete() {
        byte[] rn32 = new byte[4];
        // The init returns a random rn32, and sending it back unchanged fails with a nonzero
        // status.
        assertTrue(reader.UhfUpdataInit(MAC, status, rn32, PLAIN));
        assertFalse(reader.UhfUpdateSendRN32(rn32, status, PLAIN));
        assertTrue(status[0] != 0);

        // A fresh init gives a new rn32 and restarts the steps. Only its bitwise inverse is
        // accepted; for example, 0x12 goes back as 0xED.
        assertTrue(reader.UhfUpdataInit(MAC, status, rn32, CRC));
        for (int i = 0; i < 4; i++) {
            rn32[i] = (byte) ~rn32[i];
        }
        assertTrue(reader.UhfUpdateSendRN32(rn32, status, CRC));
        // The image size, 200, as four big-endian bytes.
        assertTrue(reader.UhfUpdateSendSize(status, new byte[] {0, 0, 0, (byte) 200}, PLAIN));
        byte[] image = new byte[150];
        // Packets 0 and 1, the second marked last, carry 150 + 50 = 200 bytes, matching the size
        // sent earlier, so the commit succeeds.
        assertTrue(reader.UhfUpdateSendData(status, (byte) 0, (byte) 0, 150, image, CRC));
        assertTrue(reader.UhfUpdateSendData(status, (byte) 1, (byte) 1, 50, image, PLAIN));
        assertTrue(reader.UhfUpdataCommit(status, CRC));
    }

    @Test
    public void readOfNoWordsIsRefusedAndAWritePastTheBankEndFails() {
        // A count of 0 words makes the call fail with error -1 rather than a tag error code.
        assertFalse(reader.UhfReadDataByEPC(NO_PASSWORD, USER, ptr(0), (byte) 0, TAG[0], data, error, PLAIN));
        assertEquals(-1, error[0]);
        // Word 255 is the last User word, so two words do not fit. 0x03 is the model's overrun
        // code, and nothing is written.
        assertFalse(reader.UhfWriteDataByEPC(NO_PASSWORD, USER, ptr(255), (byte) 2, TAG[0], new byte[4], error, CRC));
        assertEquals(0x03, error[0]);
    }

    @Test
    public void writeAndErasesAtATwoBytePointer() {
        byte[] words = {0x11, 0x22, 0x33, 0x44};
        // Word 130 needs the two-byte pointer {0x81, 0x02}.
        assertTrue(reader.UhfWriteDataByEPC(NO_PASSWORD, USER, ptr(130), (byte) 2, TAG[0], words, error, PLAIN));
        assertArrayEquals(words, readByEpc(TAG[0], USER, 130, 2, PLAIN));
        // Word 130 is erased by EPC and word 131 through the single-tag call, which acts on TAG[0]
        // as the first tag in the field, so both words read back as 0.
        assertTrue(reader.UhfEraseDataByEPC(NO_PASSWORD, USER, ptr(130), (byte) 1, TAG[0], error, PLAIN));
        assertTrue(reader.UhfEraseDataFromSingleTag(NO_PASSWORD, USER, ptr(131), (byte) 1, uii, error, PLAIN));
        assertArrayEquals(new byte[4], readByEpc(TAG[0], USER, 130, 2, CRC));
    }
}
