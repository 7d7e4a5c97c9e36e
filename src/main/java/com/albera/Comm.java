/*
 * Carries framed commands between the app and a reader module over a Bluetooth RFCOMM socket.
 * SetupComPort connects through BluetoothConnect and stores the socket and its two streams in
 * static fields, so every Comm instance shares one link; it must succeed before any send, receive
 * or drain. The send methods write a frame one byte at a time, putting a MARK byte before any
 * inner byte equal to SOF, EOF or MARK. ReceiveCommand undoes that, checks the closing EOF and,
 * when a flag bit asks, a CRC16. clearBuffer, BeforeStop and SendCommand_1 discard pending input
 * so an earlier reply is not read as the next answer.
 */
package com.albera;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.albera.ModuleCommand.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Comm {
    /**
     * These fields are static, so a link opened through one instance is used by all instances, and
     * they stay null until SetupComPort succeeds.
     */
    private static InputStream mmInStream; // 輸入流物件
    private static OutputStream mmOutStream; // 輸出流物件
    private static BluetoothSocket mBluetoothSocket; // Socket BT
    public int ReBytes = 0;
    /**
     * Used only to turn frames into hex text for the Log.v lines.
     */
    Function fun = new Function();

    /**
     * 初始化輸出輸入流
     *
     * @param socket BluetoothSocket connect之後的socket
     */
    public void InitInAndOutStream(BluetoothSocket socket) {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        /** 使用臨時物件暫存物件 */
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
        }
        // Both fields are overwritten even after an exception. A throw from getInputStream leaves
        // both null, and a throw from getOutputStream leaves only the output null.
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    /**
     * 初始化
     *
     * @param macStr mac地址
     * @return 返回boolean
     */
    public boolean SetupComPort(String macStr) {
        BluetoothConnect fc = new BluetoothConnect();
        // The shared socket is overwritten even by null on a failed connect, while the stream
        // fields change only on success.
        mBluetoothSocket = fc.startConnectThread(macStr);
        if (mBluetoothSocket != null) {
            InitInAndOutStream(mBluetoothSocket);
        } else {
            return false;
        }
        return true;
    }

    /** 关闭串口 */
    public boolean CloseComPort() {
        // Closes the socket but keeps the static socket and stream fields as they are, and returns
        // true when no socket was ever opened.
        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * 將整包傳送出去
     *
     * @param SeFrame 傳送的工作指令byte[]
     * @param SendNum 傳送的命令frame的長度
     * @return 布林 成功或失敗
     */
    public boolean SendCommand(byte[] SeFrame, int SendNum) {
        // SeFrame[0] and SeFrame[SendNum - 1] go out as they are, and each index between them is
        // escaped when it equals SOF, EOF or MARK. Example: AA 05 55 12 55 with SendNum 5 goes out
        // as AA 05 FF 55 12 55. SendNum must be at least 3 and SeFrame at least SendNum long,
        // because the move to the EOF state is tested only after a body byte is sent.
        byte uartSendState = Frame.UART_STATE_SOF_T;
        int uartSendCnt = 0;
        byte[] MARK = {Frame.SE_MARK};

        // Pending input is drained first so the next ReceiveCommand does not pick up bytes that
        // arrived before this command.
        clearBuffer();

        do {
            switch (uartSendState) {
                case Frame.UART_STATE_SOF_T:
                    try {
                        mmOutStream.write(SeFrame, 0, 1);
                    } catch (IOException e) {
                        return false;
                    }
                    uartSendCnt++;
                    uartSendState = Frame.UART_STATE_DATA_T;
                    break;
                case Frame.UART_STATE_DATA_T:
                    if ((SeFrame[uartSendCnt] == Frame.SE_SOF)
                            || (SeFrame[uartSendCnt] == Frame.SE_EOF)
                            || (SeFrame[uartSendCnt] == Frame.SE_MARK)) {
                        // 如果数据等于 AA、55、ff，发送MARK
                        try {
                            mmOutStream.write(MARK, 0, 1);
                        } catch (IOException e) {
                            return false;
                        }
                        // The counter is not advanced, so the MARK state sends this same byte
                        // next, unescaped.
                        uartSendState = Frame.UART_STATE_MARK_T;
                    } else {
                        try {
                            mmOutStream.write(SeFrame, uartSendCnt, 1);
                        } catch (IOException e) {
                            return false;
                        }
                        uartSendCnt++;
                        // The last index is left to the EOF state, which writes it without an
                        // escape check.
                        if (uartSendCnt == (SendNum - 1)) {
                            uartSendState = Frame.UART_STATE_EOF_T;
                        }
                    }
                    break;
                case Frame.UART_STATE_MARK_T:

                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return false;
                    }
                    uartSendCnt++;
                    if (uartSendCnt == (SendNum - 1)) {
                        uartSendState = Frame.UART_STATE_EOF_T;
                    } else {
                        uartSendState = Frame.UART_STATE_DATA_T;
                    }
                    break;
                case Frame.UART_STATE_EOF_T:

                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return false;
                    }
                    // The log shows the frame before escaping, not the bytes that actually went
                    // out.
                    Log.v("BreakPoint", "发送数据：" + fun.bytesToHexString(SeFrame, SendNum));
                    return true;
                default:
                    break;
            }

        } while (true);

    }

    /**
     * 接收模组返回数据
     *
     * @param ReFrame 接收数据的缓冲区
     * @param amount  整个接收数据长度累加值
     * @return 布尔值，数据接收成功或失败
     */
    public boolean ReceiveCommand(byte[] ReFrame, int[] amount) {
        // Reads one frame and removes the MARK escapes. On success it writes the total length,
        // the decoded length + 2, to amount[0] and returns true. It returns false on a framing
        // error, a read that throws inside a frame, overflow, bad CRC or the 5-second limit.
        // amount is written only on success.
        byte RECEIVE_STATE = Frame.UART_STATE_SOF_R;
        byte flg = 0;
        int tmpBytes = 0;
        int data_len = 0;
        // tempValue keeps its value across passes, and an idle poll in the start state does not
        // change it, so it starts at -1 to store nothing until a byte is read.
        int tempValue = -1;
        // The clock starts at the call, not at the start byte, so waiting for SOF uses up the same
        // five seconds.
        long startTime = System.currentTimeMillis();// 超过五秒退出
        do {
            switch (RECEIVE_STATE) {
                case Frame.UART_STATE_SOF_R:
                    try {
                        // Only this state checks available() first, so hunting for SOF never
                        // blocks. A byte other than SOF is overwritten at index 0 on the next
                        // pass, and a read error here is only printed.
                        if (mmInStream.available() != 0)
                            tempValue = mmInStream.read();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (tempValue != -1) {
                        ReFrame[tmpBytes] = (byte) tempValue;
                        if (ReFrame[tmpBytes] == Frame.SE_SOF) {
                            tmpBytes++;
                            RECEIVE_STATE = Frame.UART_STATE_DATA_R;
                        }
                    }
                    break;
                case Frame.UART_STATE_DATA_R:
                    try {
                        // read() blocks here, so the five-second test at the loop end runs only
                        // after a byte arrives or the stream ends. An end-of-stream -1 just
                        // repeats this state.
                        tempValue = mmInStream.read();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    if (tempValue != -1) {
                        if (tmpBytes >= ReFrame.length) {
                            return false;
                        }
                        ReFrame[tmpBytes] = (byte) tempValue;
                        switch (ReFrame[tmpBytes]) {
                            // An unescaped SOF or EOF inside the body is treated as a framing
                            // error.
                            case Frame.SE_SOF:
                                return false;
                            case Frame.SE_EOF:
                                return false;
                            case Frame.SE_MARK:
                                // The MARK is stored but tmpBytes is not advanced, so the escaped
                                // byte that follows overwrites it.
                                RECEIVE_STATE = Frame.UART_STATE_MARK_R;
                                break;
                            default:
                                // Index 2 is the first point where both possible length bytes are
                                // stored, so the length is taken then; before that data_len is 0.
                                if (tmpBytes == 2) {
                                    data_len = LengthOf(ReFrame);
                                }
                                tmpBytes++;
                                // This test passes once indices 0..data_len are stored, so the EOF
                                // sits at data_len + 1 and the frame totals data_len + 2 bytes.
                                // Example: length 8 fills indices 0 to 8 and expects EOF at 9. A
                                // length below 2 is already passed here and never matches.
                                if (tmpBytes == (data_len + 1)) {
                                    RECEIVE_STATE = Frame.UART_STATE_EOF_R;
                                }
                                break;
                        }
                    }
                    break;
                case Frame.UART_STATE_MARK_R:
                    try {
                        tempValue = mmInStream.read();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return false;
                    }
                    // After an escape, only SOF, EOF or MARK may follow. Any other byte, or end of
                    // stream, fails at once, while the data state retries on -1.
                    if (tempValue != -1) {
                        if (tmpBytes >= ReFrame.length) {
                            return false;
                        }
                        ReFrame[tmpBytes] = (byte) tempValue;
                        if ((ReFrame[tmpBytes] == Frame.SE_SOF)
                                || (ReFrame[tmpBytes] == Frame.SE_EOF)
                                || (ReFrame[tmpBytes] == Frame.SE_MARK)) {
                            // An escaped byte at index 2 counts toward the length as a plain one.
                            if (tmpBytes == 2) {
                                data_len = LengthOf(ReFrame);
                            }
                            tmpBytes++;
                            if (tmpBytes == (data_len + 1)) {
                                RECEIVE_STATE = Frame.UART_STATE_EOF_R;
                            } else {
                                RECEIVE_STATE = Frame.UART_STATE_DATA_R;
                            }
                        } else {
                            return false;
                        }

                    } else {
                        return false;
                    }
                    break;
                case Frame.UART_STATE_EOF_R:
                    try {
                        tempValue = mmInStream.read();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return false;
                    }
                    if (tempValue != -1) {
                        if (tmpBytes >= ReFrame.length) {
                            return false;
                        }
                        ReFrame[tmpBytes] = (byte) tempValue;
                        if (ReFrame[tmpBytes] != Frame.SE_EOF) {
                            return false;
                        }
                        // At this point tmpBytes - 1 equals data_len. A length above 127 needs two
                        // length bytes, so flg moves the tested flag byte from index 2 to index 3.
                        if ((tmpBytes - 1) > 127) {
                            flg = 1;
                        }
                        if (2 + flg >= ReFrame.length) {
                            return false;
                        }
                        // Bit 7 set means a CRC follows the body. Example: a length of 8 gives a
                        // CRC over indices 1..6, compared with ReFrame[7] (high) and ReFrame[8]
                        // (low), and amount 10.
                        if ((ReFrame[2 + flg] & 0x80) != 0) {
                            if (data_len < 2 || data_len >= ReFrame.length) {
                                return false;
                            }
                            byte[] temp = new byte[data_len - 2];
                            for (int i = 0; i < (data_len - 2); i++) {
                                temp[i] = ReFrame[i + 1];
                            }
                            byte[] ReCrc = CRC16Calculation(temp);
                            if ((ReFrame[data_len - 1] == ReCrc[0])
                                    && (ReFrame[data_len] == ReCrc[1])) {
                                amount[0] = data_len + 2;
                                return true;
                            }
                            return false;
                        } else {
                            // Without the flag bit, nothing is checked beyond the closing EOF.
                            if (data_len + 2 > ReFrame.length) {
                                return false;
                            }
                            amount[0] = data_len + 2;
                            Log.v("BreakPoint",
                                    "返回数据：" + fun.bytesToHexString(ReFrame, amount[0]));
                            return true;
                        }
                    }
                    break;
                default:
                    return false;
            }
        } while (System.currentTimeMillis() < (startTime + 5000)); // 超过五秒退出

        // Reached when five seconds pass without a complete frame, including when start-state read
        // errors were only printed.
        return false;
    }

    /**
     * Called once index 2 is stored. Bit 7 of index 1 marks a two-byte length built from 7-bit
     * groups: 0x81 then 0x05 gives (1 << 7) + 5 = 133, while 0x08 alone gives 8.
     */
    private int LengthOf(byte[] ReFrame) {
        if ((ReFrame[1] & 0x80) != 0) {
            return ((ReFrame[1] & 0x7f) << 7) + ReFrame[2];
        }
        return ReFrame[1];
    }

    /** 读完输入流中的命令，直到当前现有命令全部读完 */
    public void BeforeStop() {
        // The local ReBytes hides the field, which is not touched. It reads only while available()
        // is nonzero, so the loop ends when no input is pending or a read throws, since either
        // leaves ReBytes at 0.
        int ReBytes;
        // One 1024-byte scratch buffer is reused for every read, and its contents are discarded.
        byte[] ReFrame = new byte[1024];
        while (true) {
            ReBytes = 0;
            try {
                if (mmInStream.available() != 0)
                    ReBytes = mmInStream.read(ReFrame);

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (ReBytes == 0)
                break;

        }
    }

    /**
     * 发送函数
     *
     * @param SeFrame 通信协议包数组
     * @param SendNum 字符长度
     * @return 是否发送成功
     */
    public boolean SendCommand_1(byte[] SeFrame, int SendNum) {
        // Escapes and writes the frame exactly like SendCommand, with the same SendNum rule, but
        // drains input its own way and does not log.
        byte uartSendState = Frame.UART_STATE_SOF_T;
        int uartSendCnt = 0;
        byte[] MARK = {Frame.SE_MARK};

        // 发送前，先清空输入流
        long num = 0;
        if (mmInStream != null) {
            try {
                // available() is read once, so only bytes already waiting are skipped, and
                // anything arriving during the drain stays for the next receive. A null input
                // stream is skipped here.
                num = mmInStream.available();
                for (int i = 0; i < num; i++) {
                    mmInStream.read();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 简单的状态机
        do {
            switch (uartSendState) {
                case Frame.UART_STATE_SOF_T:// 发送前导码
                    try {
                        mmOutStream.write(SeFrame, 0, 1);
                    } catch (IOException e) {
                        return false;
                    }
                    uartSendCnt++;// 字节累加
                    uartSendState = Frame.UART_STATE_DATA_T;// 状态改为发送数据过程
                    break;
                case Frame.UART_STATE_DATA_T:// 正常发送数据状态
                    if ((SeFrame[uartSendCnt] == Frame.SE_SOF)
                            || (SeFrame[uartSendCnt] == Frame.SE_EOF)
                            || (SeFrame[uartSendCnt] == Frame.SE_MARK)) {
                        // 如果数据等于 AA、55、ff，发送MARK
                        try {
                            mmOutStream.write(MARK, 0, 1);
                        } catch (IOException e) {
                            return false;
                        }
                        uartSendState = Frame.UART_STATE_MARK_T;// 进入转义模式
                    } else {
                        try {
                            mmOutStream.write(SeFrame, uartSendCnt, 1);
                        } catch (IOException e) {
                            return false;
                        }
                        uartSendCnt++;// 发送一个字节，累1
                        if (uartSendCnt == (SendNum - 1))// 到最后一个字节了，进入发送帧尾模式
                        {
                            uartSendState = Frame.UART_STATE_EOF_T;
                        }
                    }
                    break;
                case Frame.UART_STATE_MARK_T:// 特殊字节发送模式

                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return false;
                    }
                    uartSendCnt++;// 发送一个字节后累加
                    if (uartSendCnt == (SendNum - 1)) {
                        uartSendState = Frame.UART_STATE_EOF_T;
                    } else {
                        uartSendState = Frame.UART_STATE_DATA_T;// 发送完后再 改变模式
                    }
                    break;
                case Frame.UART_STATE_EOF_T:// 发送帧尾字节
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);// 发送最后一个字节
                    } catch (IOException e) {
                        return false;
                    }

                    return true;
                default:
                    break;
            }

        } while (true);// 发送完一个字节就发送下一个

    }

    // CRC16校验（初值为0xffff）返回两个CRC字节
    public byte[] CRC16Calculation(byte[] ori) {
        // Bitwise CRC16, most significant bit first, with polynomial 0x1021 and start value
        // 0xFFFF. The result is inverted and returned high byte first. An empty array gives 00 00.
        int len = ori.length;
        byte ch = 0;
        int XorVal;
        int CrcResult = 0xffff;
        int crcHigh = 0;
        int crcLow = 0;
        byte[] outStr = new byte[2];
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < 8; j++) {
                ch = ori[i];
                // (ch << j) moves bit 7-j of the byte to bit 7, and CrcResult >> 8 brings the
                // CRC's top bit there too, so XorVal is nonzero when they differ. Sign extension
                // of ch only touches bits above 7.
                XorVal = (CrcResult >> 8) ^ (ch << j);
                XorVal = XorVal & 0x80;// 将数向左移动了j位，再取最高位
                CrcResult = CrcResult << 1;
                CrcResult = CrcResult & 0xfffe;// 将CRC值向左移动一位，最低为补零
                if (XorVal != 0) {
                    CrcResult = CrcResult ^ 0x1021;// 如果最高位不相同，则和1021异或
                }
            }
        }

        // Example: a final 0x1234 becomes 0xFFFFEDCB. The upper 16 bits are set but fall away in
        // the byte casts, giving ED then CB.
        CrcResult = CrcResult ^ 0xffffffff;

        crcHigh = CrcResult >> 8;

        // The left-then-right shift leaves the low byte in bits 0..7 for the cast into crcLow.
        CrcResult = CrcResult << 8;

        crcLow = CrcResult >> 8;

        outStr[0] = (byte) crcHigh;
        outStr[1] = (byte) crcLow;
        return outStr;

    }

    public byte[] Cal_CRC(byte[] ori) {

        // Bitwise CRC16 taken least significant bit first, with reversed polynomial 0x8408, start
        // value 0xFFFF and inverted result. Unlike CRC16Calculation, it returns the low byte
        // first.
        int len = ori.length;
        int i;
        int j;
        int POLYNOMIAL = 0x8408;
        int PRESET_VALUE = 0xffff;
        int crcHigh = 0;
        int crcLow = 0;

        byte[] outStr = new byte[2];
        int current_crc_value = PRESET_VALUE;
        for (i = 0; i < len; i++) {
            // & 0xff stops a negative byte from sign-extending into the high bits of the register.
            current_crc_value = current_crc_value ^ (ori[i] & 0xff);
            for (j = 0; j < 8; j++) {
                if ((current_crc_value & 0x01) != 0) {
                    // The value stays within 16 bits: it starts there, the XOR adds at most 8
                    // bits, and every step shifts right.
                    current_crc_value = (current_crc_value >> 1) ^ POLYNOMIAL;
                } else {
                    current_crc_value = (current_crc_value >> 1);
                }
            }

        }

        current_crc_value = current_crc_value ^ 0xffffffff;

        crcHigh = current_crc_value >> 8;

        current_crc_value = current_crc_value << 8;

        crcLow = current_crc_value >> 8;

        // Example: a final 0x1234 inverts to 0xFFFFEDCB and is returned as CB then ED.
        outStr[0] = (byte) crcLow;
        outStr[1] = (byte) crcHigh;
        return outStr;

    }

    public void clearBuffer() {
        int result = 0;
        if (mmInStream != null) {
            // result is reset to -1 each pass and changes only when available() is nonzero, so the
            // loop ends once nothing is pending or a read throws. A null input stream skips the
            // loop.
            while (result != -1) {
                result = -1;
                try {
                    if (mmInStream.available() != 0)
                        result = mmInStream.read();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same escaping and SendNum rule as SendCommand, but nothing is drained first, so input
     * already waiting stays in the stream for the next receive.
     */
    public boolean SendCommand_stop(byte[] SeFrame, int SendNum) {
        byte uartSendState = Frame.UART_STATE_SOF_T;
        int uartSendCnt = 0;
        byte[] MARK = {Frame.SE_MARK};
        // 简单的状态机
        do {
            switch (uartSendState) {
                case Frame.UART_STATE_SOF_T:// 发送前导码
                    try {
                        mmOutStream.write(SeFrame, 0, 1);
                    } catch (IOException e) {
                        return false;
                    }
                    uartSendCnt++;// 字节累加
                    uartSendState = Frame.UART_STATE_DATA_T;// 状态改为发送数据过程
                    break;
                case Frame.UART_STATE_DATA_T:// 正常发送数据状态
                    if ((SeFrame[uartSendCnt] == Frame.SE_SOF)
                            || (SeFrame[uartSendCnt] == Frame.SE_EOF)
                            || (SeFrame[uartSendCnt] == Frame.SE_MARK)) {
                        // 如果数据等于 AA、55、ff，发送MARK
                        try {
                            mmOutStream.write(MARK, 0, 1);
                        } catch (IOException e) {
                            return false;
                        }
                        uartSendState = Frame.UART_STATE_MARK_T;// 进入转义模式
                    } else {
                        try {
                            mmOutStream.write(SeFrame, uartSendCnt, 1);
                        } catch (IOException e) {
                            return false;
                        }
                        uartSendCnt++;// 发送一个字节，累1
                        if (uartSendCnt == (SendNum - 1))// 到最后一个字节了，进入发送帧尾模式
                        {
                            uartSendState = Frame.UART_STATE_EOF_T;
                        }
                    }
                    break;
                case Frame.UART_STATE_MARK_T:// 特殊字节发送模式

                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return false;
                    }
                    uartSendCnt++;// 发送一个字节后累加
                    if (uartSendCnt == (SendNum - 1)) {
                        uartSendState = Frame.UART_STATE_EOF_T;
                    } else {
                        uartSendState = Frame.UART_STATE_DATA_T;// 发送完后再 改变模式
                    }
                    break;
                case Frame.UART_STATE_EOF_T:// 发送帧尾字节
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);// 发送最后一个字节

                    } catch (IOException e) {
                        return false;
                    }
                    // Logs the frame before escaping, as SendCommand does.
                    Log.v("BreakPoint", "发送数据：" + fun.bytesToHexString(SeFrame, SendNum));
                    return true;
                default:
                    break;
            }

        } while (true);// 发送完一个字节就发送下一个

    }
}
