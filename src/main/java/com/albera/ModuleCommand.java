/*
 * Holds protocol constants for the serial link to the reader module, plus one record of select
 * parameters. Frame gives buffer limits, the three framing bytes and the state numbers that the
 * send and receive loops in Comm switch on. Command lists one-byte command codes, and Srecord
 * keeps its fields as mutable public statics, so all code shares one copy.
 */
package com.albera;

/**
 * Holds only nested static classes and serves as a namespace; Comm imports Frame from it.
 */
public final class ModuleCommand {

    public static final class Frame{
        //The Maximum of uart send and receive buffer length
        public final static int MAX_LEN = 2048;
        //定义读写器模块最短发送命令长度
        public final static int MIN_SE  = 6;
        //定义读写器模块最短返回命令长度
        public final static int MIN_RE  = 7;

        //定义CRC 长度
        public final static int LEN_CRC = 2;

     /*===uart Command==*/
        public static final byte SE_SOF  = (byte)0xAA;
        /**
         * These are the bytes Comm escapes inside a frame: any inner byte equal to SOF, EOF or
         * MARK goes out preceded by SE_MARK.
         */
        public static final byte SE_EOF  = (byte)0x55;
        /**
         * As Java bytes, 0xAA and 0xFF are negative (-86 and -1), so comparisons must stay byte to
         * byte or mask with 0xff.
         */
        public static final byte SE_MARK = (byte)0xFF;

        //uart receive state
        public final static int UART_STATE_SOF_R  = 0;
        /**
         * ReceiveCommand goes from SOF_R to DATA_R after the start byte, to MARK_R after an escape
         * and back, and to EOF_R once the length is reached. These constants are int, but Comm
         * holds them in byte variables, which compiles because they are constants within byte
         * range.
         */
        public final static int UART_STATE_DATA_R = 1;
        public final static int UART_STATE_EOF_R  = 2;
        public final static int UART_STATE_MARK_R = 3;

        //uart send state
        public final static int UART_STATE_SOF_T  = 0;
        /**
         * Send and receive states reuse 0 to 3, but Comm keeps them in separate local variables,
         * so the two sets never meet in one switch.
         */
        public final static int UART_STATE_DATA_T = 1;
        public final static int UART_STATE_EOF_T  = 2;
        public final static int UART_STATE_MARK_T = 3;
    }

    /**
     * One-byte command codes. They are not contiguous: 3, 4, 8, 9 and 0x1A to 0x1F have no entry
     * here.
     */
    public static final class Command{
        //Control Layer Command
        public final static byte RLM_GET_STATUS         = 0;
        public final static byte RLM_GET_POWER          = 1;
        public final static byte RLM_SET_POWER          = 2;
        public final static byte RLM_GET_FRE            = 5;
        public final static byte RLM_SET_FRE            = 6;
        public final static byte RLM_GET_VERSION        = 7;
        public final static byte RLM_READ_UID           = 0x0A;
        public final static byte RLM_INVENTORY          = 0x10;
        public final static byte RLM_INVENTORY_ANTI     = 0x11;
        public final static byte RLM_STOP_GET           = 0x12;
        public final static byte RLM_READ_DATA          = 0x13;
        public final static byte RLM_WRITE_DATA         = 0x14;
        public final static byte RLM_ERASE_DATA         = 0x15;
        public final static byte RLM_LOCK_MEM           = 0x16;
        public final static byte RLM_KILL_TAG           = 0x17;
        public final static byte RLM_SINGLE_INVENTORY   = 0x18;
        public final static byte RLM_WRITE_MUTIL_DATA   = 0x19;
        public final static byte RLM_SINGLE_READ_DATA   = 0x20;
        public final static byte RLM_SINGLE_WRITE_DATA	= 0x21;
        public final static byte RLM_SINGLE_ERASE_DATA	= 0x22;
        public final static byte RLM_SINGLE_LOCK_MEM	= 0x23;
        public final static byte RLM_SINGLE_KILL_TAG	= 0x24;
        public final static byte RLM_WRITE_MUTIL_DATA_SINGLE = 0x25;
        public final static byte RLM_READ_DATA_ANTI_SINGLE = 0x26;
        public final static byte RLM_READ_REG           = 0x30;
        public final static byte RLM_WRITE_REG          = 0x31;
        public final static byte RLM_RESET_REG          = 0x32;
        public final static byte RLM_SAVE_REG           = 0x33;
        public final static byte RLM_READ_EE            = 0x34;
        public final static byte RLM_WRITE_EE           = 0x35;
        public final static byte RLM_ADD_SELECT         = 0x38;
        public final static byte RLM_DELETE_SELECT      = 0x39;
        public final static byte RLM_GET_SELECT         = 0x3A;
        public final static byte RLM_CHOOSE_SELECT      = 0x3B;
        public final static byte RLM_INVENTORY_MONITOR  = 0x41;
        public final static byte RLM_STANDBY            = 0x50;
        public final static byte RLM_OPEN_POWER         = 0x51;
        public final static byte RLM_CLOSE_POWER        = 0x52;
        public final static byte RLM_START_UPDATE       = 0x53;
        public final static byte RLM_SEND_INVERSE       = 0x54;
        public final static byte RLM_START_TRANS        = 0x56;
        public final static byte RLM_TRAN_PACKAGE       = 0x57;
        public final static byte RLM_END_UPDATE         = 0x58;
    }

    /**
     * The fields are public static, so one record is shared everywhere. setPtr and setMask replace
     * the array reference rather than copy into it.
     */
    public static final class Srecord{
        public static byte Sindex              = 0x00;
        public static byte Slen                = 0x00;
        public static byte Target              = 0x00;
        public static byte Action              = 0x00;
        public static byte Bank                = 0x00;
        /**
         * Ptr holds two bytes and Mask holds 32; writes into them must stay within those sizes
         * unless the array is replaced.
         */
        public static byte Ptr[]               = new byte[2];
        public static byte Len                 = 0x00;
        public static byte Mask[]              = new byte[32];
        public static byte Trancate            = 0x00;

        private static byte getSindex() {
            return Sindex;
        }

        private static void setSindex(byte sindex) {
            Sindex = sindex;
        }

        private static byte getSlen() {
            return Slen;
        }

        private static void setSlen(byte slen) {
            Slen = slen;
        }

        private static byte getTarget() {
            return Target;
        }

        private static void setTarget(byte target) {
            Target = target;
        }

        private static byte getAction() {
            return Action;
        }

        private static void setAction(byte action) {
            Action = action;
        }

        private static byte getBank() {
            return Bank;
        }

        private static void setBank(byte bank) {
            Bank = bank;
        }

        private static byte[] getPtr() {
            return Ptr;
        }

        private static void setPtr(byte[] ptr) {
            Ptr = ptr;
        }

        private static byte getLen() {
            return Len;
        }

        private static void setLen(byte len) {
            Len = len;
        }

        private static byte[] getMask() {
            return Mask;
        }

        private static void setMask(byte[] mask) {
            Mask = mask;
        }

        private static byte getTrancate() {
            return Trancate;
        }

        private static void setTrancate(byte trancate) {
            Trancate = trancate;
        }


    }

}
