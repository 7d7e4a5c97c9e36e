/*
 * Stand-in for the reader module, a device: a plain model of a UHF reader with three tags in its
 * field, for the tests and the example. It reads the frames that ModuleControl sends (see
 * shared/reader-protocol.md) and answers them from its own state. It is not the reader's firmware.
 */
package com.albera.standin;

import android.bluetooth.BluetoothSocket;

import com.albera.Comm;
import com.albera.ModuleCommand.Command;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * A thread that plays the reader's side of a socket. It pulls escaped frames from the library's
 * stream and checks the CRC when the command byte's high bit is set. It answers each frame from
 * shared mutable state: power, frequency, a 512-byte register file with a saved copy, select
 * records, three modelled tags and an update step machine. Answers queue in a buffer that is
 * flushed once input has stayed empty for two 1 ms polls. The loop ends when a socket that was
 * connected reports it is no longer connected.
 */
public class ReaderStandIn implements Runnable {
    /** Power-on identity of the reader. */
    public static final byte[] UID = bytes(0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B);
    public static final byte[] SERIAL = bytes(0x20, 0x16, 0x05, 0x00, 0x00, 0x42);
    public static final byte[] VERSION = bytes(1, 2, 7);
    /** The UII (PC word, then a 96-bit EPC) of each tag in the field, in inventory order. */
    public static final byte[][] UIIS = {
            bytes(0x30, 0x00, 0xE2, 0x00, 0x68, 0x16, 0x00, 0x00, 0x00, 0x00, 0xAA, 0x55, 0xFF, 0x01),
            bytes(0x30, 0x00, 0xE2, 0x00, 0x68, 0x16, 0x00, 0x00, 0x00, 0x00, 0xAA, 0x55, 0xFF, 0x02),
            bytes(0x30, 0x00, 0xE2, 0x00, 0x68, 0x16, 0x00, 0x00, 0x00, 0x00, 0xAA, 0x55, 0xFF, 0x03)};

    private static final int FAILED = 0x80, ERROR = 0x81, OVERRUN = 0x03, LOCKED = 0x04;

    private final BluetoothSocket socket;
    private final InputStream in;
    private final OutputStream out;
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private final Comm comm = new Comm();
    private final Random random = new Random();
    private boolean connected;

    private byte power = 26;
    private byte[] frequency = bytes(0, 1, 0x03, 0x84, 50, 1, 1);
    private final byte[] registers = new byte[512];
    private byte[] savedRegisters;
    private final TreeMap<Integer, byte[]> selects = new TreeMap<>();
    private int chosenFrom, chosenCount;
    private final Tag[] tags = {new Tag(0), new Tag(1), new Tag(2)};
    private final byte[] rn32 = new byte[4];
    private int updateStep, updateSize, received, nextPacket;

    /** The frame being answered: its command byte, whether it is in CRC mode, its params. */
    private int cmd;
    private boolean crcMode;
    private byte[] p;
    private int at;

    public ReaderStandIn(BluetoothSocket socket, InputStream fromLibrary, OutputStream toLibrary) {
        this.socket = socket;
        in = fromLibrary;
        out = toLibrary;
        for (int i = 0; i < registers.length; i++) {
            registers[i] = (byte) i;
        }
        savedRegisters = registers.clone();
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] frame = readFrame();
                if (frame != null) {
                    try {
                        answer(frame);
                    } catch (RuntimeException malformed) {
                        // params too short for the command: no answer
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the socket is closed: the reader is off
        }
    }

    /**
     * The next byte from the library. Answers go out once the line has been quiet for 2 ms, so
     * the two stop frames that UhfStopOperation sends back to back are answered together.
     */
    private int next() throws IOException, InterruptedException {
        for (int idle = 0; in.available() == 0; idle++) {
            if (idle == 2) {
                answers.writeTo(out);
                out.flush();
                answers.reset();
            }
            if (socket.isConnected()) {
                connected = true;
            } else if (connected) {
                throw new EOFException();
            }
            Thread.sleep(1);
        }
        return in.read();
    }

    /** Reads a frame as ReceiveCommand does: the un-escaped bytes between AA and 55, or null. */
    private byte[] readFrame() throws IOException, InterruptedException {
        while (next() != 0xAA) {
        }
        byte[] f = new byte[1 << 14];
        int n = 0, len = Integer.MAX_VALUE;
        while (n < len) {
            int b = next();
            if (b == 0xAA || b == 0x55) {
                return null;
            }
            if (b == 0xFF && (b = next()) != 0xAA && b != 0x55 && b != 0xFF) {
                return null;
            }
            f[n++] = (byte) b;
            if (n == 1 && b < 0x80) {
                len = b;
            } else if (n == 2 && f[0] < 0) {
                len = ((f[0] & 0x7F) << 7) + b;
            }
        }
        return len >= 2 && next() == 0x55 ? Arrays.copyOf(f, n) : null;
    }

    private void answer(byte[] f) {
        int c = f[0] < 0 ? 2 : 1;
        cmd = f[c] & 0xFF;
        crcMode = (cmd & 0x80) != 0;
        int end = f.length;
        if (crcMode) {
            end -= 2;
            if (end <= c || !Arrays.equals(comm.CRC16Calculation(Arrays.copyOf(f, end)),
                    Arrays.copyOfRange(f, end, end + 2))) {
                return;
            }
        }
        p = Arrays.copyOfRange(f, c + 1, end);
        at = 0;
        switch (cmd & 0x7F) {
            case Command.RLM_GET_STATUS:
            case Command.RLM_STOP_GET:
            case Command.RLM_STANDBY:
                send(0);
                break;
            case Command.RLM_GET_POWER:
                send(0, bytes(power));
                break;
            case Command.RLM_SET_POWER:
                power = p[1];
                send(0);
                break;
            case Command.RLM_GET_FRE:
                send(0, frequency);
                break;
            case Command.RLM_SET_FRE:
                frequency = Arrays.copyOf(p, 7);
                send(0);
                break;
            case Command.RLM_GET_VERSION:
                send(0, SERIAL, VERSION);
                break;
            case Command.RLM_READ_UID:
                send(0, UID);
                break;
            case Command.RLM_INVENTORY:
            case Command.RLM_INVENTORY_ANTI:
                send(1);
                for (Tag t : inField()) {
                    send(0, t.uii());
                }
                break;
            case Command.RLM_SINGLE_INVENTORY:
                List<Tag> field = inField();
                if (field.isEmpty()) {
                    send(FAILED);
                } else {
                    send(0, field.get(0).uii());
                }
                break;
            case Command.RLM_READ_DATA_ANTI_SINGLE:
                readMultiTag();
                break;
            case Command.RLM_READ_REG:
            case Command.RLM_WRITE_REG:
                boolean read = (cmd & 0x7F) == Command.RLM_READ_REG;
                int addr = u8() << 8 | u8(), len = u8() << 8 | u8();
                if (len == 0 && read) {
                    len = 512 - addr;
                }
                if (addr + len > 512) {
                    send(FAILED);
                } else if (read) {
                    send(0, Arrays.copyOfRange(registers, addr, addr + len));
                } else {
                    System.arraycopy(p, 4, registers, addr, len);
                    send(0);
                }
                break;
            case Command.RLM_RESET_REG:
                System.arraycopy(savedRegisters, 0, registers, 0, 512);
                send(0);
                break;
            case Command.RLM_SAVE_REG:
                savedRegisters = registers.clone();
                send(0);
                break;
            case Command.RLM_ADD_SELECT:
                selects.put(p[0] & 0xFF, p);
                send(0);
                break;
            case Command.RLM_DELETE_SELECT:
                send(selects.remove(p[0] & 0xFF) != null ? 0 : FAILED);
                break;
            case Command.RLM_GET_SELECT:
                int from = u8();
                Collection<byte[]> records = selects.subMap(from, from + u8()).values();
                send(records.isEmpty() ? 0 : 1);
                int left = records.size();
                for (byte[] record : records) {
                    send(--left > 0 ? 1 : 0, record);
                }
                break;
            case Command.RLM_CHOOSE_SELECT:
                chosenFrom = u8();
                chosenCount = u8();
                send(0);
                break;
            case Command.RLM_START_UPDATE:
                random.nextBytes(rn32);
                updateStep = 1;
                send(0, rn32);
                break;
            case Command.RLM_SEND_INVERSE:
                step(ByteBuffer.wrap(p).getInt() == ~ByteBuffer.wrap(rn32).getInt() ? 1 : -1, 2);
                break;
            case Command.RLM_START_TRANS:
                if (step(2, 3)) {
                    updateSize = ByteBuffer.wrap(p).getInt();
                    received = 0;
                    nextPacket = 0;
                }
                break;
            case Command.RLM_TRAN_PACKAGE:
                if (step((p[0] & 0xFF) == (nextPacket & 0xFF) ? 3 : -1, p[1] != 0 ? 4 : 3)) {
                    nextPacket++;
                    received += p.length - 2;
                }
                break;
            case Command.RLM_END_UPDATE:
                step(received == updateSize ? 4 : -1, 0);
                break;
            case Command.RLM_READ_DATA:
            case Command.RLM_WRITE_DATA:
            case Command.RLM_ERASE_DATA:
            case Command.RLM_LOCK_MEM:
            case Command.RLM_KILL_TAG:
            case Command.RLM_WRITE_MUTIL_DATA:
            case Command.RLM_SINGLE_READ_DATA:
            case Command.RLM_SINGLE_WRITE_DATA:
            case Command.RLM_SINGLE_ERASE_DATA:
            case Command.RLM_SINGLE_LOCK_MEM:
            case Command.RLM_SINGLE_KILL_TAG:
            case Command.RLM_WRITE_MUTIL_DATA_SINGLE:
                tagAccess();
                break;
            default:
        }
    }

    /** An update step allowed only after step from: answers 00 and moves on to step to, or 01. */
    private boolean step(int from, int to) {
        boolean ok = updateStep == from;
        updateStep = ok ? to : 0;
        send(ok ? 0 : 1);
        return ok;
    }

    /** Commands 13 to 25: tag memory, lock and kill, by EPC or on the first tag in the field. */
    private void tagAccess() {
        int c = cmd & 0x7F;
        boolean single = c >= Command.RLM_SINGLE_READ_DATA;
        boolean kill = c == Command.RLM_KILL_TAG || c == Command.RLM_SINGLE_KILL_TAG;
        boolean lock = c == Command.RLM_LOCK_MEM || c == Command.RLM_SINGLE_LOCK_MEM;
        byte[] password = take(4);
        int bank = 0, ptr = 0, cnt = 0;
        byte[] lockData = null, data = null;
        if (lock) {
            lockData = take(3);
        } else if (!kill) {
            bank = u8();
            ptr = ebv();
            cnt = u8();
            boolean write = c == Command.RLM_WRITE_DATA || c == Command.RLM_SINGLE_WRITE_DATA
                    || c == Command.RLM_WRITE_MUTIL_DATA || c == Command.RLM_WRITE_MUTIL_DATA_SINGLE;
            data = write ? take(cnt * 2) : new byte[cnt * 2];
        }
        byte[] uii = take(p.length - at);
        Tag tag = null;
        for (Tag t : inField()) {
            if (tag == null && (single || Arrays.equals(t.uii(), uii))) {
                tag = t;
            }
        }
        if (tag == null) {
            send(FAILED);
            return;
        }
        byte[] tail = single ? tag.uii() : new byte[0];
        if (kill) {
            if (tag.password(0) == 0 || tag.password(0) != ByteBuffer.wrap(password).getInt()) {
                send(ERROR, bytes(LOCKED));
            } else {
                tag.killed = true;
                send(0, tail);
            }
        } else if (lock) {
            int payload = (lockData[0] & 0xFF) << 16 | (lockData[1] & 0xFF) << 8 | lockData[2] & 0xFF;
            for (int area = 0; area < 5; area++) {
                // Only the first bit of each area's pair is used here, so the permalock bits are
                // ignored. In EPC Gen2 each area has a two-bit mask and a two-bit action, and a
                // permalocked area can never change its lock again. The lock also applies whatever
                // the access password. A Gen2 tag runs Lock only in the secured state, which it
                // reaches with the right access password or when that password is zero.
                if ((payload >> (19 - 2 * area) & 1) != 0) {
                    tag.locked[area] = (payload >> (9 - 2 * area) & 1) != 0;
                }
            }
            send(0, tail);
        } else if (c == Command.RLM_READ_DATA || c == Command.RLM_SINGLE_READ_DATA) {
            byte[] read = tag.read(bank, ptr, cnt);
            if (read == null) {
                send(ERROR, bytes(OVERRUN));
            } else {
                send(0, cnt == 0 ? count(read) : new byte[0], read, tail);
            }
        } else {
            boolean block = c == Command.RLM_WRITE_MUTIL_DATA || c == Command.RLM_WRITE_MUTIL_DATA_SINGLE;
            int room = bank > 3 ? 0 : Math.max(0, Math.min(cnt, tag.bank[bank].length / 2 - ptr));
            int words = block || room == cnt ? room : 0;
            int error = room < cnt ? OVERRUN : 0;
            for (int word = ptr; word < ptr + words; word++) {
                if (tag.locked(bank, word, password)) {
                    error = LOCKED;
                    words = 0;
                }
            }
            if (words > 0) {
                System.arraycopy(data, 0, tag.bank[bank], ptr * 2, words * 2);
            }
            if (error == 0) {
                send(0, tail);
            } else if (block) {
                send(ERROR, bytes(error, words), tail);
            } else {
                send(ERROR, bytes(error));
            }
        }
    }

    /** Command 26: one frame per tag with one area, or with option bit 0 two. */
    private void readMultiTag() {
        take(4);
        int bank = u8(), ptr = ebv(), cnt = u8();
        boolean two = (u8() & 1) != 0;
        int bank2 = two ? u8() : 0, ptr2 = two ? ebv() : 0, cnt2 = two ? u8() : 0;
        send(1);
        for (Tag t : inField()) {
            byte[] first = t.read(bank, ptr, cnt), second = two ? t.read(bank2, ptr2, cnt2) : null;
            if (first == null || (two && second == null)) {
                send(ERROR, bytes(OVERRUN), t.uii());
            } else if (two) {
                send(1, count(first), first, count(second), second, t.uii());
            } else {
                send(0, count(first), first, t.uii());
            }
        }
    }

    /** Live tags that match every chosen select record: Bank, bit Ptr and Len bits of Mask. */
    private List<Tag> inField() {
        List<Tag> field = new ArrayList<>();
        for (Tag t : tags) {
            boolean match = !t.killed;
            for (byte[] r : selects.subMap(chosenFrom, chosenFrom + chosenCount).values()) {
                int bank = r[4] & 3, ptr = r[5] & 0xFF, len = 6;
                if (ptr >= 0x80) {
                    ptr = ((ptr & 0x7F) << 7) + (r[len++] & 0xFF);
                }
                for (int i = 0; i < (r[len] & 0xFF); i++) {
                    int bit = ptr + i;
                    match &= bit / 8 < t.bank[bank].length
                            && (t.bank[bank][bit / 8] >> (7 - bit % 8) & 1) == (r[len + 1 + i / 8] >> (7 - i % 8) & 1);
                }
            }
            if (match) {
                field.add(t);
            }
        }
        return field;
    }

    /** Queues an answer: the request's command byte, status and data, with CRC and escapes. */
    private void send(int status, byte[]... parts) {
        int len = 3 + (crcMode ? 2 : 0);
        for (byte[] part : parts) {
            len += part.length;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (len > 127) {
            frame.write(((len + 1) >> 7) | 0x80);
            frame.write((len + 1) & 0x7F);
        } else {
            frame.write(len);
        }
        frame.write(cmd);
        frame.write(status);
        for (byte[] part : parts) {
            frame.writeBytes(part);
        }
        if (crcMode) {
            frame.writeBytes(comm.CRC16Calculation(frame.toByteArray()));
        }
        answers.write(0xAA);
        for (byte b : frame.toByteArray()) {
            if (b == (byte) 0xAA || b == 0x55 || b == (byte) 0xFF) {
                answers.write(0xFF);
            }
            answers.write(b);
        }
        answers.write(0x55);
    }

    private int u8() {
        return p[at++] & 0xFF;
    }

    /** A ptr field: one byte, or two when the first has bit 7 set. */
    private int ebv() {
        int b = u8();
        return b < 0x80 ? b : ((b & 0x7F) << 7) + u8();
    }

    private byte[] take(int n) {
        at += n;
        return Arrays.copyOfRange(p, at - n, at);
    }

    /** The two-byte, big-endian byte count that goes before read data. */
    private static byte[] count(byte[] data) {
        return bytes(data.length >> 8, data.length);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** A tag: reserved (kill, access password), EPC (CRC, PC, EPC), TID and User (256 words). */
    private final class Tag {
        final byte[][] bank = new byte[4][];
        /** Locked areas: kill password, access password, EPC, TID, User. */
        final boolean[] locked = new boolean[5];
        boolean killed;

        Tag(int n) {
            bank[0] = new byte[8];
            bank[1] = new byte[16];
            System.arraycopy(UIIS[n], 0, bank[1], 2, 14);
            System.arraycopy(comm.CRC16Calculation(UIIS[n]), 0, bank[1], 0, 2);
            bank[2] = bytes(0xE2, 0x00, 0x34, 0x12, 0x01, n, 0x00, 0x00, 0x10, 0x20, 0x30, n);
            bank[3] = new byte[512];
        }

        /** The UII: the EPC bank from the PC word on, as long as the PC says. */
        byte[] uii() {
            return Arrays.copyOfRange(bank[1], 2, 4 + ((bank[1][2] & 0xFF) >> 3) * 2);
        }

        int password(int word) {
            return ByteBuffer.wrap(bank[0], word * 2, 4).getInt();
        }

        /** The words from ptr on (cnt 0: to the end of the bank), or null past its end. */
        byte[] read(int b, int ptr, int cnt) {
            // Reads ignore the lock flags. A Gen2 tag refuses to read a kill or access password
            // that is locked, unless the tag is in the secured state.
            int end = b > 3 ? -1 : cnt == 0 ? bank[b].length / 2 : ptr + cnt;
            return ptr > end || end > bank[b].length / 2 ? null : Arrays.copyOfRange(bank[b], ptr * 2, end * 2);
        }

        boolean locked(int b, int word, byte[] password) {
            int access = password(2);
            // A zero access password makes a locked area unwritable here. A Gen2 tag with a zero
            // access password goes straight to the secured state, where writes to an area that is
            // locked but not permalocked are allowed.
            return locked[b == 0 ? word / 2 : b + 1] && (access == 0 || access != ByteBuffer.wrap(password).getInt());
        }
    }
}
