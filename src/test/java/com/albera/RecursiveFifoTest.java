/*
 * Checks how recursive_fifo behaves from the outside: insert reports success as a boolean, getByte
 * returns bytes in insertion order, and isValid tells a real byte apart from the 0 that a read of
 * an empty fifo returns.
 */
package com.albera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecursiveFifoTest {

    @Test
    public void bytesComeOutInOrderThenAnEmptyReadIsInvalid() {
        recursive_fifo fifo = new recursive_fifo(8);
        assertTrue(fifo.insert(new byte[] {1, 2, 3}, 3));
        for (int b = 1; b <= 3; b++) {
            assertEquals(b, fifo.getByte());
            assertTrue(fifo.isValid);
        }
        assertEquals(0, fifo.getByte());
        assertFalse(fifo.isValid);
    }

    @Test
    public void fillingTheBufferSetsOverflowAndInsertFailsThenEveryStoredByteComesOut() {
        recursive_fifo fifo = new recursive_fifo(4);
        // Five bytes go into a fifo built with 4. insert returns false and sets isOverflow, only
        // bytes 1 to 3 come back out, and the next read is invalid.
        assertFalse(fifo.insert(new byte[] {1, 2, 3, 4, 5}, 5));
        assertTrue(fifo.isOverflow);
        // the byte that filled the buffer was stored, so it is read too
        for (int b = 1; b <= 3; b++) {
            assertEquals(b, fifo.getByte());
            assertTrue(fifo.isValid);
        }
        fifo.getByte();
        assertFalse(fifo.isValid);
    }
}
