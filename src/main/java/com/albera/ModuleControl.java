/*
 * Drives a UHF reader module over the single Comm port, one public method per reader command. Each
 * command method builds a frame in a fresh buffer: SOF, a length byte, a command byte, the
 * payload, two optional CRC bytes and EOF. It sends the frame with Comm.SendCommand, reads one
 * reply with Comm.ReceiveCommand and accepts it only when byte 2 echoes the sent command byte and
 * byte 3 holds an acceptable status. Results come back through caller-supplied arrays used as out
 * parameters, and the boolean return reports success. When bit 0 of flagCrc is set, frames use a
 * literal command byte instead of the Command constant, the length byte grows by two, and a CRC
 * over the length byte through the last payload byte goes before EOF. The receive-only methods
 * (UhfReadInventory, UhfGetDataFromMultiTag, UhfReadFilterByIndex) read frames that follow an
 * earlier start call.
 */
package com.albera;

import android.util.Log;

import com.albera.ModuleCommand.Command;
import com.albera.ModuleCommand.Frame;

public class ModuleControl {
	/**
	 * Sole transport shared by every method. The port it opens in UhfReaderConnect or
	 * UhfUpdataInit is the one all later sends and receives use, until UhfReaderDisconnect closes
	 * it.
	 */
	private Comm comm = new Comm();
	Function fun = new Function();
	CRC crc = new CRC();

	/**
	 * Opens the port named by macStr, then runs UhfGetPaStatus as a first exchange. True means the
	 * port opened and the reader answered a status query; bStatus receives that query's status
	 * bit.
	 */
	public boolean UhfReaderConnect(String macStr, byte[] bStatus, byte flagCrc) {
		if (comm.SetupComPort(macStr)) {
			if (UhfGetPaStatus(bStatus, flagCrc)) {
				return true;
			} else {
				// Closes the port again when the reader does not answer, so a failed connect never
				// leaves the port open.
				comm.CloseComPort();
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean UhfReaderDisconnect() {
		if (!comm.CloseComPort()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends the status query. On a matching reply whose status byte has bit 7 clear, it stores bit
	 * 0 of that status byte in uStatus[0]; every other outcome returns false and leaves uStatus
	 * untouched.
	 */
	public boolean UhfGetPaStatus(byte[] uStatus, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		// Only bit 0 of flagCrc selects the CRC form, and every method here ignores the other
		// bits.
		if ((flagCrc & 0x01) == 1) {
			// The length byte counts itself, the command byte, the payload and the CRC bytes, but
			// not SOF or EOF: 1 + 1 + 0 + 2 = 4 here, against 2 without CRC. selen adds SOF and
			// EOF to give 6.
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x80;
			// The CRC covers only the length and command bytes, since this command has no payload.
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = Command.RLM_GET_STATUS;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				// Byte 2 of the reply must echo the sent command byte and bit 7 of byte 3 must be
				// clear. Most methods below treat a set bit 7 as failure in the same way.
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					uStatus[0] = (byte) (ReFrame[3] & 0x01);
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Queries the power setting; on success bPower[0] receives reply byte 4, the first byte after
	 * the status.
	 */
	public boolean UhfGetPower(byte[] bPower, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x81;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = Command.RLM_GET_POWER;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bPower[0] = ReFrame[4];
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Sends bOption and bPower as a two-byte payload. No reply data is kept; only the echo and
	 * status check decide the result.
	 */
	public boolean UhfSetPower(byte bOption, byte bPower, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			// Two payload bytes raise the length to 6 with CRC (length, command, bOption, bPower,
			// two CRC bytes) and to 4 without.
			SeFrame[1] = 0x06;
			SeFrame[2] = (byte) 0x82;
			SeFrame[3] = bOption;
			SeFrame[4] = bPower;
			byte[] CrcInput = { SeFrame[1], SeFrame[2], SeFrame[3], SeFrame[4] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[5] = CrcOutput[0];
			SeFrame[6] = CrcOutput[1];
			SeFrame[7] = Frame.SE_EOF;
			selen = 8;
		} else {
			SeFrame[1] = 0x04;
			SeFrame[2] = Command.RLM_SET_POWER;
			SeFrame[3] = bOption;
			SeFrame[4] = bPower;
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads the frequency setup into seven bytes across six out arrays. bBaseFre must hold two
	 * bytes, taken from reply bytes 6 and 7; each of the others takes one byte, from bytes 4, 5
	 * and 8 to 10.
	 */
	public boolean UhfGetFrequency(byte[] bFreMode, byte[] bFreBase,
			byte[] bBaseFre, byte[] bChannNum, byte[] bChannSpc,
			byte[] bFreHop, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x85;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = Command.RLM_GET_FRE;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bFreMode[0] = ReFrame[4];
					bFreBase[0] = ReFrame[5];
					bBaseFre[0] = ReFrame[6];
					bBaseFre[1] = ReFrame[7];
					bChannNum[0] = ReFrame[8];
					bChannSpc[0] = ReFrame[9];
					bFreHop[0] = ReFrame[10];
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sends the same seven bytes that UhfGetFrequency reads, in the same order, so values read
	 * there can be written back unchanged.
	 */
	public boolean UhfSetFrequency(byte bFreMode, byte bFreBase,
			byte[] bBaseFre, byte bChannNum, byte bChannSpc, byte bFreHop,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			// 0x0B = 1 length + 1 command + 7 payload + 2 CRC bytes. The CRC input is the nine
			// bytes from index 1 to index 9.
			SeFrame[1] = 0x0B;
			SeFrame[2] = (byte) 0x86;
			SeFrame[3] = bFreMode;
			SeFrame[4] = bFreBase;
			SeFrame[5] = bBaseFre[0];
			SeFrame[6] = bBaseFre[1];
			SeFrame[7] = bChannNum;
			SeFrame[8] = bChannSpc;
			SeFrame[9] = bFreHop;
			byte[] CrcInput = new byte[9];
			for (int i = 0; i < 9; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[10] = CrcOutput[0];
			SeFrame[11] = CrcOutput[1];
			SeFrame[12] = Frame.SE_EOF;
			selen = 13;
		} else {
			// Without CRC the length is 9 and EOF follows directly at index 10.
			SeFrame[1] = 0x09;
			SeFrame[2] = Command.RLM_SET_FRE;
			SeFrame[3] = bFreMode;
			SeFrame[4] = bFreBase;
			SeFrame[5] = bBaseFre[0];
			SeFrame[6] = bBaseFre[1];
			SeFrame[7] = bChannNum;
			SeFrame[8] = bChannSpc;
			SeFrame[9] = bFreHop;
			SeFrame[10] = Frame.SE_EOF;
			selen = 11;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads a 12-byte identifier into bUid, so bUid needs at least 12 slots.
	 */
	public boolean UhfGetReaderUID(byte[] bUid, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x8A;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = Command.RLM_READ_UID;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xFF) == 0)) {
					for (int i = 0; i < 12; i++) {
						bUid[i] = ReFrame[4 + i];
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Starts an inventory. flagAnti == 1 picks the variant that carries initQ as a one-byte
	 * payload; any other value sends no payload. Tag frames that arrive afterwards are collected
	 * by UhfReadInventory, which only receives.
	 */
	public boolean UhfStartInventory(byte flagAnti, byte initQ, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;

		if (flagAnti == 1) {
			if ((flagCrc & 0x01) == 1) {
				// With initQ as payload the length is 5 with CRC and 3 without.
				SeFrame[1] = 0x05;
				SeFrame[2] = (byte) 0x91;
				SeFrame[3] = initQ;
				byte[] CrcInput = { SeFrame[1], SeFrame[2], SeFrame[3] };
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[4] = CrcOutput[0];
				SeFrame[5] = CrcOutput[1];
				SeFrame[6] = Frame.SE_EOF;
				selen = 7;
			} else {
				SeFrame[1] = 0x03;
				SeFrame[2] = Command.RLM_INVENTORY_ANTI;
				SeFrame[3] = initQ;
				SeFrame[4] = Frame.SE_EOF;
				selen = 5;
			}
		} else {
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 0x04;
				SeFrame[2] = (byte) 0x90;
				byte[] CrcInput = { SeFrame[1], SeFrame[2] };
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[3] = CrcOutput[0];
				SeFrame[4] = CrcOutput[1];
				SeFrame[5] = Frame.SE_EOF;
				selen = 6;
			} else {
				SeFrame[1] = 0x02;
				SeFrame[2] = Command.RLM_INVENTORY;
				SeFrame[3] = Frame.SE_EOF;
				selen = 4;
			}
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				// Besides the usual checks, bit 0 of the status must be set, so a status of 0x00
				// counts as failure here.
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)
						&& ((ReFrame[3] & 0x01) == 1)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Receives one frame without sending anything, so it depends on an inventory already started
	 * by UhfStartInventory. Each call yields at most one tag identifier.
	 */
	public boolean UhfReadInventory(byte[] bLenUii, byte[] bUii) {
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		byte len = 0;

		if (comm.ReceiveCommand(ReFrame, dataLen)) {
			// Masking the reply command byte with 0x5F clears bits 5 and 7 before comparing, so
			// replies that differ from either inventory constant only in those bits still match.
			// Status bits 0 and 7 must both be clear.
			if (((ReFrame[2] & 0x5F) == Command.RLM_INVENTORY || (ReFrame[2] & 0x5F) == Command.RLM_INVENTORY_ANTI)
					&& ((ReFrame[3] & 0x81) == 0)) {
				// The identifier length comes from the top five bits of its first byte, read as a
				// word count minus one: a first byte of 0x30 gives (6 + 1) * 2 = 14 bytes. A first
				// byte of 0x80 or more is negative as a Java byte, which makes len zero or
				// negative and copies nothing.
				len = (byte) (((ReFrame[4] >> 3) + 1) * 2);
				bLenUii[0] = len;
				for (int i = 0; i < len; i++) {
					bUii[i] = ReFrame[4 + i];
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sends the stop command up to five times. It returns true on the first matching reply and
	 * false if none of the five attempts produces one.
	 */
	public boolean UhfStopOperation(byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x92;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = Command.RLM_STOP_GET;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}
		for (int i = 0; i < 5; i++) {
			// Each attempt sends the stop frame and discards whatever is buffered, then sends
			// again and waits. This keeps older frames already in the buffer from being read as
			// the stop reply; the first send's result is ignored.
			comm.SendCommand_stop(SeFrame, selen);
			comm.clearBuffer();
			if (comm.SendCommand_stop(SeFrame, selen)) {
				if (comm.ReceiveCommand(ReFrame, dataLen)) {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x80) == 0)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads bCnt words from the tag addressed by identifier bUii, and bReadData receives bCnt * 2
	 * bytes. bErrorCode[0] is -1 unless the reader reports a tag error, in which case it holds the
	 * code from reply byte 4.
	 */
	public boolean UhfReadDataByEPC(byte[] bAccessPwd, byte bBank, byte[] bPtr,
			byte bCnt, byte[] bUii, byte[] bReadData, byte[] bErrorCode,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		// Identifier length in bytes, derived from the first identifier byte as in
		// UhfReadInventory. It sets how many bUii bytes are appended after the fixed fields.
		byte bLenUii = (byte) (((bUii[0] >> 3) + 1) * 2);
		// A zero word count is refused before anything is sent, with the generic error code -1.
		if (bCnt == 0) {
			bErrorCode[0] = -1;
			return false;
		}
		SeFrame[0] = Frame.SE_SOF;
		// Fixed layout: four password bytes at indices 3 to 6, bank at 7, pointer from 8. The
		// length and command bytes at 1 and 2 are filled once the frame size is known.
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		// Bit 7 of bPtr[0] clear means a one-byte pointer. When it is set, bPtr[1] follows at
		// index 9 and every later field shifts right by one.
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[10 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				// Example with a 14-byte identifier and CRC: length 10 + 1 + 14 = 25, CRC input 9
				// + 14 = 23 bytes (indices 1 to 23), CRC at 24 and 25, EOF at 26, and selen 27.
				SeFrame[1] = (byte) (10 + 1 + bLenUii);
				SeFrame[2] = (byte) 0x93;
				byte[] CrcInput = new byte[9 + bLenUii];
				for (int i = 0; i < 9 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bLenUii] = CrcOutput[0];
				SeFrame[11 + bLenUii] = CrcOutput[1];
				SeFrame[12 + bLenUii] = Frame.SE_EOF;
				selen = 13 + bLenUii;
			} else {
				// Without CRC the length drops by two, to 8 + 1 + bLenUii.
				SeFrame[1] = (byte) (8 + 1 + bLenUii);
				SeFrame[2] = Command.RLM_READ_DATA;
				SeFrame[10 + bLenUii] = Frame.SE_EOF;
				selen = 11 + bLenUii;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[11 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				// With a two-byte pointer, every count and position is one more than in the
				// one-byte case.
				SeFrame[1] = (byte) (10 + 2 + bLenUii);
				SeFrame[2] = (byte) 0x93;
				byte[] CrcInput = new byte[10 + bLenUii];
				for (int i = 0; i < 10 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bLenUii + 1] = CrcOutput[0];
				SeFrame[11 + bLenUii + 1] = CrcOutput[1];
				SeFrame[12 + bLenUii + 1] = Frame.SE_EOF;
				selen = 14 + bLenUii;
			} else {
				SeFrame[1] = (byte) (8 + 2 + bLenUii);
				SeFrame[2] = Command.RLM_READ_DATA;
				SeFrame[10 + bLenUii + 1] = Frame.SE_EOF;
				selen = 12 + bLenUii;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					// bReadData needs at least bCnt * 2 bytes; the data start right after the
					// status byte.
					for (int i = 0; i < bCnt * 2; i++) {
						bReadData[i] = ReFrame[4 + i];
					}
					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					// Reached when status bits 7 and 0 are both set; the reader's error code in
					// reply byte 4 replaces -1.
					bErrorCode[0] = ReFrame[4];
					return false;
				} else {
					// Any other status, including a mismatched command echo, reports the generic
					// -1.
					bErrorCode[0] = -1;
					return false;
				}

			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Writes bCnt words from bWriteData to the tag addressed by bUii. The data sit before the
	 * identifier in the frame, so both lengths move the CRC and EOF positions. Unlike the read, a
	 * zero bCnt is not refused; the frame simply carries no data words.
	 */
	public boolean UhfWriteDataByEPC(byte[] bAccessPwd, byte bBank, byte[] bPtr,
			byte bCnt, byte[] bUii, byte[] bWriteData, byte[] bErrorCode,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		byte bLenUii = (byte) (((bUii[0] >> 3) + 1) * 2);
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[10 + i] = bWriteData[i];
			}
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[10 + bCnt * 2 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				// Example with a one-byte pointer, bCnt 2 and a 14-byte identifier: data at 10 to
				// 13, identifier at 14 to 27, length 10 + 1 + 14 + 4 = 29, CRC at 28 and 29, EOF
				// at 30, selen 31.
				SeFrame[1] = (byte) (10 + 1 + bLenUii + bCnt * 2);
				SeFrame[2] = (byte) 0x94;
				byte[] CrcInput = new byte[9 + bLenUii + bCnt * 2];
				for (int i = 0; i < 9 + bLenUii + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bLenUii + bCnt * 2] = CrcOutput[0];
				SeFrame[11 + bLenUii + bCnt * 2] = CrcOutput[1];
				SeFrame[12 + bLenUii + bCnt * 2] = Frame.SE_EOF;
				selen = 13 + bLenUii + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (8 + 1 + bLenUii + bCnt * 2);
				SeFrame[2] = Command.RLM_WRITE_DATA;
				SeFrame[10 + bLenUii + bCnt * 2] = Frame.SE_EOF;
				selen = 11 + bLenUii + bCnt * 2;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[11 + i] = bWriteData[i];
			}
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[11 + bCnt * 2 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (10 + 2 + bLenUii + bCnt * 2);
				SeFrame[2] = (byte) 0x94;
				byte[] CrcInput = new byte[10 + bLenUii + bCnt * 2];
				for (int i = 0; i < 10 + bLenUii + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11 + bLenUii + bCnt * 2] = CrcOutput[0];
				SeFrame[12 + bLenUii + bCnt * 2] = CrcOutput[1];
				SeFrame[13 + bLenUii + bCnt * 2] = Frame.SE_EOF;
				selen = 14 + bLenUii + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (8 + 2 + bLenUii + bCnt * 2);
				SeFrame[2] = Command.RLM_WRITE_DATA;
				SeFrame[11 + bLenUii + bCnt * 2] = Frame.SE_EOF;
				selen = 12 + bLenUii + bCnt * 2;
			}
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}

			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Erases bCnt words on the tag addressed by bUii. The frame matches UhfReadDataByEPC except
	 * for the command byte, and a zero bCnt is sent as is.
	 */
	public boolean UhfEraseDataByEPC(byte[] bAccessPwd, byte bBank, byte[] bPtr,
			byte bCnt, byte[] bUii, byte[] bErrorCode, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		byte bLenUii = (byte) (((bUii[0] >> 3) + 1) * 2);
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[10 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (10 + 1 + bLenUii);
				SeFrame[2] = (byte) 0x95;
				byte[] CrcInput = new byte[9 + bLenUii];
				for (int i = 0; i < 9 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bLenUii] = CrcOutput[0];
				SeFrame[11 + bLenUii] = CrcOutput[1];
				SeFrame[12 + bLenUii] = Frame.SE_EOF;
				selen = 13 + bLenUii;
			} else {
				SeFrame[1] = (byte) (8 + 1 + bLenUii);
				SeFrame[2] = Command.RLM_ERASE_DATA;
				SeFrame[10 + bLenUii] = Frame.SE_EOF;
				selen = 11 + bLenUii;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[11 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (10 + 2 + bLenUii);
				SeFrame[2] = (byte) 0x95;
				byte[] CrcInput = new byte[10 + bLenUii];
				for (int i = 0; i < 10 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11 + bLenUii] = CrcOutput[0];
				SeFrame[12 + bLenUii] = CrcOutput[1];
				SeFrame[13 + bLenUii] = Frame.SE_EOF;
				selen = 14 + bLenUii;
			} else {
				SeFrame[1] = (byte) (8 + 2 + bLenUii);
				SeFrame[2] = Command.RLM_ERASE_DATA;
				SeFrame[11 + bLenUii] = Frame.SE_EOF;
				selen = 12 + bLenUii;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Locks tag memory with a three-byte payload from bLockData, addressed by bUii. There is no
	 * pointer field, so the layout has no one- or two-byte pointer variants.
	 */
	public boolean UhfLockMemByEPC(byte[] bAccessPwd, byte[] bLockData,
			byte[] bUii, byte[] bErrorCode, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		byte bLenUii = (byte) (((bUii[0] >> 3) + 1) * 2);

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		// bLockData needs at least three bytes. They take the positions of bank, pointer and count
		// in the read frame, which keeps the length arithmetic the same as a one-byte-pointer
		// read.
		SeFrame[7] = bLockData[0];
		SeFrame[8] = bLockData[1];
		SeFrame[9] = bLockData[2];
		for (int i = 0; i < bLenUii; i++) {
			SeFrame[10 + i] = bUii[i];
		}
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = (byte) (10 + 1 + bLenUii);
			SeFrame[2] = (byte) 0x96;
			byte[] CrcInput = new byte[9 + bLenUii];
			for (int i = 0; i < 9 + bLenUii; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[10 + bLenUii] = CrcOutput[0];
			SeFrame[11 + bLenUii] = CrcOutput[1];
			SeFrame[12 + bLenUii] = Frame.SE_EOF;
			selen = 13 + bLenUii;
		} else {
			SeFrame[1] = (byte) (8 + 1 + bLenUii);
			SeFrame[2] = Command.RLM_LOCK_MEM;
			SeFrame[10 + bLenUii] = Frame.SE_EOF;
			selen = 11 + bLenUii;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		else
			bErrorCode[0] = -1;
		// Reached after a failed send, which sets -1 through the unbraced else; every other path
		// has already returned.
		return false;
	}

	/**
	 * Kills the tag addressed by bUii using the four-byte bKillPwd. With no bank or pointer
	 * fields, the identifier starts at index 7.
	 */
	public boolean UhfKillTagByEPC(byte[] bKillPwd, byte[] bUii,
			byte[] bErrorCode, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		byte bLenUii = (byte) (((bUii[0] >> 3) + 1) * 2);
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bKillPwd[0];
		SeFrame[4] = bKillPwd[1];
		SeFrame[5] = bKillPwd[2];
		SeFrame[6] = bKillPwd[3];
		for (int i = 0; i < bLenUii; i++) {
			SeFrame[7 + i] = bUii[i];
		}
		if ((flagCrc & 0x01) == 1) {
			// Example with a 14-byte identifier and CRC: length 7 + 1 + 14 = 22, CRC input 20
			// bytes, CRC at 21 and 22, EOF at 23, selen 24.
			SeFrame[1] = (byte) (7 + 1 + bLenUii);
			SeFrame[2] = (byte) 0x97;

			byte[] CrcInput = new byte[6 + bLenUii];
			for (int i = 0; i < 6 + bLenUii; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[7 + bLenUii] = CrcOutput[0];
			SeFrame[8 + bLenUii] = CrcOutput[1];
			SeFrame[9 + bLenUii] = Frame.SE_EOF;
			selen = 10 + bLenUii;
		} else {
			SeFrame[1] = (byte) (5 + 1 + bLenUii);
			SeFrame[2] = Command.RLM_KILL_TAG;
			SeFrame[7 + bLenUii] = Frame.SE_EOF;
			selen = 8 + bLenUii;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		else
			bErrorCode[0] = -1;
		// Reached after a failed send, which sets -1 through the unbraced else; every other path
		// has already returned.
		return false;
	}

	/**
	 * Reads six serial bytes into bSerial and three version bytes into bVersion, back to back from
	 * reply bytes 4 to 12.
	 */
	public boolean UhfGetVersion(byte[] bSerial, byte[] bVersion, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x87;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = Command.RLM_GET_VERSION;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					for (int i = 0; i < 6; i++) {
						bSerial[i] = ReFrame[4 + i];
					}

					bVersion[0] = ReFrame[10];
					bVersion[1] = ReFrame[11];
					bVersion[2] = ReFrame[12];
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}
		}
		else
			return false;
	}

	/**
	 * Inventories one tag with a single request and reply, unlike the start-and-read inventory
	 * pair. The identifier starts at reply byte 4, and its length comes from its first byte as in
	 * UhfReadInventory.
	 */
	public boolean UhfInventorySingleTag(byte[] bLenUii, byte[] bUii,
			byte flagCrc) {

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x98;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = Command.RLM_SINGLE_INVENTORY;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				// Requires the status byte to be exactly 0.
				if (ReFrame[2] == SeFrame[2]
						&& ReFrame[3] == 0) {
					byte len = (byte) (((ReFrame[4] >> 3) + 1) * 2);
					bLenUii[0] = len;
					for (int i = 0; i < len; i++) {
						bUii[i] = ReFrame[4 + i];
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Reads bCnt words from whichever single tag answers, with no identifier in the request. The
	 * reply carries the data first and then that tag's identifier, which lands in bUii with its
	 * length in bLenUii[0].
	 */
	public boolean UhfReadDataFromSingleTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bReadData, byte[] bUii,
			byte[] bLenUii, byte[] bErrorCode, byte flagCrc) {

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		if (bCnt == 0) {
			bErrorCode[0] = -1;
			return false;
		}

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			if ((flagCrc & 0x01) == 1) {
				// 0x0B covers length, command, four password bytes, bank, pointer, count and two
				// CRC bytes; the two-byte pointer variant adds one.
				SeFrame[1] = 0x0B;
				SeFrame[2] = (byte) 0xA0;
				byte[] CrcInput = new byte[9];
				for (int i = 0; i < 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10] = CrcOutput[0];
				SeFrame[11] = CrcOutput[1];
				SeFrame[12] = Frame.SE_EOF;
				selen = 13;
			} else {
				SeFrame[1] = 0x09;
				SeFrame[2] = Command.RLM_SINGLE_READ_DATA;
				SeFrame[10] = Frame.SE_EOF;
				selen = 11;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 0x0C;
				SeFrame[2] = (byte) 0xA0;
				byte[] CrcInput = new byte[10];
				for (int i = 0; i < 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11] = CrcOutput[0];
				SeFrame[12] = CrcOutput[1];
				SeFrame[13] = Frame.SE_EOF;
				selen = 14;
			} else {
				SeFrame[1] = 0x0A;
				SeFrame[2] = Command.RLM_SINGLE_READ_DATA;
				SeFrame[11] = Frame.SE_EOF;
				selen = 12;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					for (int i = 0; i < bCnt * 2; i++) {
						bReadData[i] = ReFrame[4 + i];
					}
					// The identifier starts right after the 2 * bCnt data bytes, at reply byte 4 +
					// 2 * bCnt. For bCnt 2 that is byte 8, whose top five bits give the identifier
					// length.
					byte len = (byte) (((ReFrame[4
							+ bCnt * 2] >> 3) + 1) * 2);
					bLenUii[0] = len;
					for (int i = 0; i < len; i++) {
						bUii[i] = ReFrame[4 + bCnt
								* 2 + i];
					}
					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Writes bCnt words to whichever single tag answers. No identifier is sent, and the reply
	 * returns the identifier of the tag that was written; a zero bCnt is sent as is.
	 */
	public boolean UhfWriteDataToSingleTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bWriteData, byte[] bUii,
			byte[] bLenUii, byte[] bErrorCode, byte flagCrc) {

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[10 + i] = bWriteData[i];
			}
			if ((flagCrc & 0x01) == 1) {
				// Length 11 + 2 * bCnt counts length, command, four password bytes, bank, pointer,
				// count, the data and two CRC bytes.
				SeFrame[1] = (byte) (11 + bCnt * 2);
				SeFrame[2] = (byte) 0xA1;
				byte[] CrcInput = new byte[9 + bCnt * 2];
				for (int i = 0; i < 9 + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bCnt * 2] = CrcOutput[0];
				SeFrame[11 + bCnt * 2] = CrcOutput[1];
				SeFrame[12 + bCnt * 2] = Frame.SE_EOF;
				selen = 13 + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (9 + bCnt * 2);
				SeFrame[2] = Command.RLM_SINGLE_WRITE_DATA;
				SeFrame[10 + bCnt * 2] = Frame.SE_EOF;
				selen = 11 + bCnt * 2;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[11 + i] = bWriteData[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (12 + bCnt * 2);
				SeFrame[2] = (byte) 0xA1;
				byte[] CrcInput = new byte[10 + bCnt * 2];
				for (int i = 0; i < 10 + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11 + bCnt * 2] = CrcOutput[0];
				SeFrame[12 + bCnt * 2] = CrcOutput[1];
				SeFrame[13 + bCnt * 2] = Frame.SE_EOF;
				selen = 14 + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (10 + bCnt * 2);
				SeFrame[2] = Command.RLM_SINGLE_WRITE_DATA;
				SeFrame[11 + bCnt * 2] = Frame.SE_EOF;
				selen = 12 + bCnt * 2;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					// Here the identifier length comes from the reply's length byte, not from the
					// identifier. It is minus five with CRC (length, command, status, two CRC
					// bytes) or minus three without, so a length byte of 17 with CRC gives 12
					// identifier bytes at reply bytes 4 to 15.
					if ((flagCrc & 0x01) == 1) {
						byte len = (byte) (ReFrame[1] - 5);
						bLenUii[0] = len;
						for (int i = 0; i < len; i++) {
							bUii[i] = ReFrame[4 + i];
						}
					} else {
						byte len = (byte) (ReFrame[1] - 3);
						bLenUii[0] = len;
						for (int i = 0; i < len; i++) {
							bUii[i] = ReFrame[4 + i];
						}
					}

					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Block-writes bCnt words to the tag addressed by bUii and rebuilds in RuUii the identifier
	 * with the written words applied. bStatus[0] is 0 on success, 0x81 with a tag error code and a
	 * written-word count, 0x82 with a written-word count only, and 0x80 for any other failure. On
	 * every path RuUii starts as a copy of bUii.
	 */
	public boolean UhfBlockWriteDataByEPC(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bUii, byte[] bWriteData,
			byte[] bErrorCode, byte[] bStatus, byte[] bWriteLen, byte[] RuUii,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		byte bLenUii = (byte) (((bUii[0] >> 3) + 1) * 2);
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[10 + i] = bWriteData[i];
			}
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[10 + bCnt * 2 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				// Same field order as UhfWriteDataByEPC: data first, identifier after, then CRC
				// and EOF.
				SeFrame[1] = (byte) (10 + 1 + bCnt * 2 + bLenUii);
				SeFrame[2] = (byte) 0x99;
				byte[] CrcInput = new byte[9 + bCnt * 2 + bLenUii];
				for (int i = 0; i < 9 + bCnt * 2 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bCnt * 2 + bLenUii] = CrcOutput[0];
				SeFrame[11 + bCnt * 2 + bLenUii] = CrcOutput[1];
				SeFrame[12 + bCnt * 2 + bLenUii] = Frame.SE_EOF;
				selen = 13 + bCnt * 2 + bLenUii;
			} else {
				SeFrame[1] = (byte) (8 + 1 + bCnt * 2 + bLenUii);
				SeFrame[2] = Command.RLM_WRITE_MUTIL_DATA;
				SeFrame[10 + bCnt * 2 + bLenUii] = Frame.SE_EOF;
				selen = 11 + bCnt * 2 + bLenUii;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[11 + i] = bWriteData[i];
			}
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[11 + bCnt * 2 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (10 + 2 + bCnt * 2 + bLenUii);
				SeFrame[2] = (byte) 0x99;
				byte[] CrcInput = new byte[10 + bCnt * 2 + bLenUii];
				for (int i = 0; i < 10 + bCnt * 2 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11 + bCnt * 2 + bLenUii] = CrcOutput[0];
				SeFrame[12 + bCnt * 2 + bLenUii] = CrcOutput[1];
				SeFrame[13 + bCnt * 2 + bLenUii] = Frame.SE_EOF;
				selen = 14 + bCnt * 2 + bLenUii;
			} else {
				SeFrame[1] = (byte) (10 + bCnt * 2 + bLenUii);
				SeFrame[2] = Command.RLM_WRITE_MUTIL_DATA;
				SeFrame[11 + bCnt * 2 + bLenUii] = Frame.SE_EOF;
				selen = 12 + bCnt * 2 + bLenUii;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					// Success reports a write length of 0, not bCnt.
					bWriteLen[0] = 0;
					bStatus[0] = 0;
					for (int m = 0; m < bLenUii; m++) {
						RuUii[m] = bUii[m];
					}

					// RuUii is patched with the written words only when the bank's low two bits
					// equal 1; other banks leave it as the copy of bUii.
					if ((bBank & 0x03) == 0x01) {
						// RuUii offset 0 lines up with word 1, so word p lands at byte (p - 1) *
						// 2. With bPtr[0] = 0 the first written word has no place and is skipped,
						// and bWriteData[2] onward fills RuUii from 0. With bPtr[0] = 3 and bCnt
						// 2, the four bytes fill RuUii[4] to RuUii[7].
						if (bPtr[0] == 0) {
							for (int i = 0; i < bCnt * 2 - 2; i++) {
								RuUii[i] = bWriteData[i + 2];
							}
						} else {
							for (int i = 0; i < bCnt * 2; i++) {
								RuUii[i + (bPtr[0] - 1) * 2] = bWriteData[i];
							}
						}
					}
					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					// Tag error: the code is reply byte 4, and byte 5 is the number of words
					// written before the error, which limits how much of bWriteData is patched
					// into RuUii.
					bErrorCode[0] = ReFrame[4];
					bWriteLen[0] = ReFrame[5];
					bStatus[0] = (byte) 0x81;
					for (int m = 0; m < bLenUii; m++) {
						RuUii[m] = bUii[m];
					}
					if ((bBank & 0x03) == 0x01) {
						if (ReFrame[5] != 0) {
							if (bPtr[0] == 0) {
								for (int i = 0; i < ReFrame[5] * 2 - 2; i++) {
									RuUii[i] = bWriteData[i + 2];
								}
							} else {
								for (int i = 0; i < ReFrame[5] * 2; i++) {
									RuUii[i + (bPtr[0] - 1) * 2] = bWriteData[i];
								}
							}
						}
					}
					return false;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x82) == 0x82)) {
					// Status with bits 7 and 1 set carries no error code, and the written-word
					// count moves up to reply byte 4. Because the 0x81 test comes first, a status
					// of 0x83 is handled by the branch above.
					bErrorCode[0] = -1;
					bWriteLen[0] = ReFrame[4];
					bStatus[0] = (byte) 0x82;

					for (int m = 0; m < bLenUii; m++) {
						RuUii[m] = bUii[m];
					}
					if ((bBank & 0x03) == 0x01) {
						if (ReFrame[4] != 0) {
							if (bPtr[0] == 0) {
								for (int i = 0; i < ReFrame[4] * 2 - 2; i++) {
									RuUii[i] = bWriteData[i + 2];
								}
							} else {
								for (int i = 0; i < ReFrame[4] * 2; i++) {
									RuUii[i + (bPtr[0] - 1) * 2] = bWriteData[i];
								}
							}
						}
					}
					return false;
				} else {
					// Echo mismatch or other status: nothing is confirmed as written, so RuUii
					// stays the copy of bUii.
					bErrorCode[0] = -1;
					bWriteLen[0] = 0;
					bStatus[0] = (byte) 0x80;
					for (int m = 0; m < bLenUii; m++) {
						RuUii[m] = bUii[m];
					}
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				bWriteLen[0] = 0;
				bStatus[0] = (byte) 0x80;
				for (int m = 0; m < bLenUii; m++) {
					RuUii[m] = bUii[m];
				}
				return false;
			}
		} else {
			bErrorCode[0] = -1;
			bWriteLen[0] = 0;
			bStatus[0] = (byte) 0x80;
			for (int m = 0; m < bLenUii; m++) {
				RuUii[m] = bUii[m];
			}
			return false;
		}
	}

	/**
	 * Sends the read command with a word count of 0 and lets the reply state how many bytes came
	 * back. The two raw length bytes go to bDataLen, and that length bounds the copy into
	 * bReadData.
	 */
	public boolean UhfReadMaxDataByEPC(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte[] bUii, byte[] bDataLen, byte[] bReadData,
			byte[] bErrorCode, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		byte bLenUii = (byte) (((bUii[0] >> 3) + 1) * 2);
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			// The count field is 0 here, a value UhfReadDataByEPC refuses to send.
			SeFrame[9] = 0;
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[10 + i] = bUii[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (10 + 1 + bLenUii);
				SeFrame[2] = (byte) 0x93;
				byte[] CrcInput = new byte[9 + bLenUii];
				for (int i = 0; i < 9 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bLenUii] = CrcOutput[0];
				SeFrame[11 + bLenUii] = CrcOutput[1];
				SeFrame[12 + bLenUii] = Frame.SE_EOF;
				selen = 13 + bLenUii;
			} else {
				SeFrame[1] = (byte) (8 + 1 + bLenUii);
				SeFrame[2] = Command.RLM_READ_DATA;
				SeFrame[10 + bLenUii] = Frame.SE_EOF;
				selen = 11 + bLenUii;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = 0;
			for (int i = 0; i < bLenUii; i++) {
				SeFrame[11 + i] = bUii[i];
			}

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (10 + 2 + bLenUii);
				SeFrame[2] = (byte) 0x93;
				byte[] CrcInput = new byte[10 + bLenUii];
				for (int i = 0; i < 10 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}

				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11 + bLenUii] = CrcOutput[0];
				SeFrame[12 + bLenUii] = CrcOutput[1];
				SeFrame[13 + bLenUii] = Frame.SE_EOF;
				selen = 14 + bLenUii;
			} else {
				SeFrame[1] = (byte) (8 + 2 + bLenUii);
				SeFrame[2] = Command.RLM_READ_DATA;
				SeFrame[11 + bLenUii] = Frame.SE_EOF;
				selen = 12 + bLenUii;
			}
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				int EBV_flg = 0;
				// Bit 7 of reply byte 1 marks a two-byte length field, so EBV_flg shifts every
				// later reply offset by one.
				if ((ReFrame[1] & 0x80) == 0x80) {
					EBV_flg = 1;
				}

				if ((ReFrame[2 + EBV_flg] == SeFrame[2])
						&& ((ReFrame[3 + EBV_flg] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					// 16-bit big-endian data length, bytes read unsigned
					int iData_len = (((ReFrame[4 + EBV_flg] & 0xff) << 8) + (ReFrame[5 + EBV_flg] & 0xff));
					// bDataLen receives the two raw length bytes unchanged, high byte first.
					bDataLen[0] = ReFrame[4 + EBV_flg];
					bDataLen[1] = ReFrame[5 + EBV_flg];
					// Refuses a stated length that would overrun bReadData or the reply buffer.
					// With EBV_flg 1 and a stated length of 0x0104 = 260 bytes, the data occupy
					// reply bytes 7 to 266.
					if (iData_len > bReadData.length
							|| 6 + EBV_flg + iData_len > ReFrame.length) {
						bErrorCode[0] = -1;
						return false;
					}
					for (int i = 0; i < iData_len; i++) {
						bReadData[i] = ReFrame[6 + i + EBV_flg];
					}
					return true;
				} else if ((ReFrame[2 + EBV_flg] == SeFrame[2])
						&& ((ReFrame[3 + EBV_flg] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4 + EBV_flg];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		} else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Same count-of-0 read as UhfReadMaxDataByEPC, but with no identifier in the request; the
	 * reply appends the answering tag's identifier after the data.
	 */
	public boolean UhfReadMaxDataFromSingleTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte[] bDataLen, byte[] bReadData, byte[] bUii,
			byte[] bLenUii, byte[] bErrorCode, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = 0;
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 11;
				SeFrame[2] = (byte) 0xA0;
				byte[] CrcInput = new byte[9];
				for (int i = 0; i < 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10] = CrcOutput[0];
				SeFrame[11] = CrcOutput[1];
				SeFrame[12] = Frame.SE_EOF;
				selen = 13;
			} else {
				SeFrame[1] = 9;
				SeFrame[2] = Command.RLM_SINGLE_READ_DATA;
				SeFrame[10] = Frame.SE_EOF;
				selen = 11;
			}
		} else {

			SeFrame[9] = bPtr[1];
			SeFrame[10] = 0;

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 12;
				SeFrame[2] = (byte) 0xA0;
				byte[] CrcInput = new byte[10];
				for (int i = 0; i < 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11] = CrcOutput[0];
				SeFrame[12] = CrcOutput[1];
				SeFrame[13] = Frame.SE_EOF;
				selen = 14;
			} else {
				SeFrame[1] = 10;
				SeFrame[2] = Command.RLM_SINGLE_READ_DATA;
				SeFrame[11] = Frame.SE_EOF;
				selen = 12;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				int EBV_flg = 0;
				if ((ReFrame[1] & 0x80) == 0x80) {
					EBV_flg = 1;
				}

				if ((ReFrame[2 + EBV_flg] == SeFrame[2])
						&& ((ReFrame[3 + EBV_flg] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					// 16-bit big-endian data length, bytes read unsigned
					int iData_len = (((ReFrame[4 + EBV_flg] & 0xff) << 8) + (ReFrame[5 + EBV_flg] & 0xff));
					bDataLen[0] = ReFrame[4 + EBV_flg];
					bDataLen[1] = ReFrame[5 + EBV_flg];
					// Uses >= rather than > because one more byte is read after the data: the
					// first identifier byte at 6 + EBV_flg + iData_len.
					if (iData_len > bReadData.length
							|| 6 + EBV_flg + iData_len >= ReFrame.length) {
						bErrorCode[0] = -1;
						return false;
					}
					for (int i = 0; i < iData_len; i++) {
						bReadData[i] = ReFrame[6 + i + EBV_flg];
					}
					// Identifier length from that first byte. The second check keeps the
					// identifier copy inside both bUii and the reply buffer.
					byte len = (byte) (((ReFrame[6 + iData_len + EBV_flg] >> 3) + 1) * 2);
					if (len > bUii.length
							|| 6 + iData_len + len + EBV_flg > ReFrame.length) {
						bErrorCode[0] = -1;
						return false;
					}
					bLenUii[0] = len;
					for (int i = 0; i < len; i++) {
						bUii[i] = ReFrame[6 + iData_len + i + EBV_flg];
					}

					return true;
				} else if ((ReFrame[2 + EBV_flg] == SeFrame[2])
						&& ((ReFrame[3 + EBV_flg] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4 + EBV_flg];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		} else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Erases bCnt words on whichever single tag answers and copies that tag's identifier from the
	 * reply into bUii. The identifier length is not returned separately.
	 */
	public boolean UhfEraseDataFromSingleTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bUii, byte[] bErrorCode,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 11;
				SeFrame[2] = (byte) 0xA2;
				byte[] CrcInput = new byte[9];
				for (int i = 0; i < 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10] = CrcOutput[0];
				SeFrame[11] = CrcOutput[1];
				SeFrame[12] = Frame.SE_EOF;
				selen = 13;
			} else {
				SeFrame[1] = 9;
				SeFrame[2] = Command.RLM_SINGLE_ERASE_DATA;
				SeFrame[10] = Frame.SE_EOF;
				selen = 11;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 12;
				SeFrame[2] = (byte) 0xA2;
				byte[] CrcInput = new byte[10];
				for (int i = 0; i < 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11] = CrcOutput[0];
				SeFrame[12] = CrcOutput[1];
				SeFrame[13] = Frame.SE_EOF;
				selen = 14;
			} else {
				SeFrame[1] = 10;
				SeFrame[2] = Command.RLM_SINGLE_ERASE_DATA;
				SeFrame[11] = Frame.SE_EOF;
				selen = 12;
			}
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				byte Ebv_flg = 0;
				// selen is at most 14 in this method, so selen - 2 never exceeds 127 and Ebv_flg
				// always stays 0. The offsets below therefore reduce to plain 2, 3 and 4.
				if ((selen - 2) > 127) {
					Ebv_flg = 1;
				}

				if ((ReFrame[2] == SeFrame[2 + Ebv_flg])
						&& ((ReFrame[3 + Ebv_flg] & 0x80) == 0)) {
					// The identifier starts at reply byte 4, right after the status, and its
					// length comes from its first byte.
					byte bLen = (byte) (((ReFrame[4 + Ebv_flg] >> 3) + 1) * 2);
					for (int i = 0; i < bLen; i++) {
						bUii[i] = ReFrame[4 + Ebv_flg + i];
					}
					bErrorCode[0] = -1;
					return true;

				} else if ((ReFrame[2] == SeFrame[2 + Ebv_flg])
						&& ((ReFrame[3 + Ebv_flg] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4 + Ebv_flg];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		} else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Locks memory on whichever single tag answers, with the three bLockData bytes as payload, and
	 * copies that tag's identifier from the reply into bUii.
	 */
	public boolean UhfLockMemFromSingleTag(byte[] bAccessPwd, byte[] bLockData,
			byte[] bUii, byte[] bErrorCode, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bLockData[0];
		SeFrame[8] = bLockData[1];
		SeFrame[9] = bLockData[2];
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 11;
			SeFrame[2] = (byte) 0xA3;
			byte[] CrcInput = new byte[9];
			for (int i = 0; i < 9; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}

			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[10] = CrcOutput[0];
			SeFrame[11] = CrcOutput[1];
			SeFrame[12] = Frame.SE_EOF;
			selen = 13;
		} else {
			SeFrame[1] = 9;
			SeFrame[2] = Command.RLM_SINGLE_LOCK_MEM;
			SeFrame[10] = Frame.SE_EOF;
			selen = 11;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			byte Ebv_flg = 0;
			// selen is 11 or 13 here, so Ebv_flg always stays 0.
			if ((selen - 2) > 127) {
				Ebv_flg = 1;
			}

			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2 + Ebv_flg])
						&& ((ReFrame[3 + Ebv_flg] & 0x80) == 0)) {
					byte bLenUii = (byte) (((ReFrame[4 + Ebv_flg] >> 3) + 1) * 2);
					for (int i = 0; i < bLenUii; i++) {
						bUii[i] = ReFrame[4 + Ebv_flg + i];
					}
					bErrorCode[0] = -1;
					return true;
				} else if ((ReFrame[2] == SeFrame[2 + Ebv_flg])
						&& ((ReFrame[3 + Ebv_flg] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4 + Ebv_flg];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		}
		// Reached only when the send fails; every receive path returns above.
		bErrorCode[0] = -1;
		return false;
	}

	/**
	 * Kills whichever single tag answers using bKillPwd and returns that tag's identifier in bUii.
	 */
	public boolean UhfKillSingleTag(byte[] bKillPwd, byte[] bUii,
			byte[] bErrorCode, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bKillPwd[0];
		SeFrame[4] = bKillPwd[1];
		SeFrame[5] = bKillPwd[2];
		SeFrame[6] = bKillPwd[3];
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 8;
			SeFrame[2] = (byte) 0xA4;
			byte[] CrcInput = new byte[6];
			for (int i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[7] = CrcOutput[0];
			SeFrame[8] = CrcOutput[1];
			SeFrame[9] = Frame.SE_EOF;
			selen = 10;
		} else {
			SeFrame[1] = 6;
			SeFrame[2] = Command.RLM_SINGLE_KILL_TAG;
			SeFrame[7] = Frame.SE_EOF;
			selen = 8;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			byte Ebv_flg = 0;
			// selen is 8 or 10 here, so Ebv_flg always stays 0.
			if ((selen - 2) > 127) {
				Ebv_flg = 1;
			}

			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2 + Ebv_flg])
						&& ((ReFrame[3 + Ebv_flg] & 0x80) == 0)) {
					byte bLenUii = (byte) (((ReFrame[4 + Ebv_flg] >> 3) + 1) * 2);
					for (int i = 0; i < bLenUii; i++) {
						bUii[i] = ReFrame[4 + Ebv_flg + i];
					}
					bErrorCode[0] = -1;
					return true;
				} else if ((ReFrame[2] == SeFrame[2 + Ebv_flg])
						&& ((ReFrame[3 + Ebv_flg] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4 + Ebv_flg];
					return false;
				} else {
					bErrorCode[0] = -1;
					return false;
				}
			} else {
				bErrorCode[0] = -1;
				return false;
			}
		} else {
			bErrorCode[0] = -1;
			return false;
		}
	}

	/**
	 * Block-writes bCnt words to whichever single tag answers. On success the identifier length
	 * comes from the reply length byte; on partial writes it comes from the identifier's first
	 * byte.
	 */
	public boolean UhfBlockWriteDataToSingleTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bWriteData, byte[] bUii,
			byte[] bLenUii, byte[] bStatus, byte[] bErrorCode,
			byte[] bWriteLen, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[10 + i] = bWriteData[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (11 + bCnt * 2);
				SeFrame[2] = (byte) 0xA5;
				byte[] CrcInput = new byte[9 + bCnt * 2];
				for (int i = 0; i < 9 + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bCnt * 2] = CrcOutput[0];
				SeFrame[11 + bCnt * 2] = CrcOutput[1];
				SeFrame[12 + bCnt * 2] = Frame.SE_EOF;
				selen = 13 + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (9 + bCnt * 2);
				SeFrame[2] = Command.RLM_WRITE_MUTIL_DATA_SINGLE;
				SeFrame[10 + bCnt * 2] = Frame.SE_EOF;
				selen = 11 + bCnt * 2;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bCnt * 2; i++) {
				SeFrame[11 + i] = bWriteData[i];
			}
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (12 + bCnt * 2);
				SeFrame[2] = (byte) 0xA5;
				byte[] CrcInput = new byte[10 + bCnt * 2];
				for (int i = 0; i < 10 + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11 + bCnt * 2] = CrcOutput[0];
				SeFrame[12 + bCnt * 2] = CrcOutput[1];
				SeFrame[13 + bCnt * 2] = Frame.SE_EOF;
				selen = 14 + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (10 + bCnt * 2);
				SeFrame[2] = Command.RLM_WRITE_MUTIL_DATA_SINGLE;
				SeFrame[11 + bCnt * 2] = Frame.SE_EOF;
				selen = 12 + bCnt * 2;
			}
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0)) {
					bErrorCode[0] = -1;
					bStatus[0] = 0;
					bWriteLen[0] = 0;
					// Same length rule as UhfWriteDataToSingleTag: the reply length minus 5 with
					// CRC, minus 3 without.
					if ((flagCrc & 0x01) == 1) {
						byte bLen = (byte) (ReFrame[1] - 5);
						bLenUii[0] = bLen;
						for (int i = 0; i < bLen; i++) {
							bUii[i] = ReFrame[4 + i];
						}
					} else {
						byte bLen = (byte) (ReFrame[1] - 3);
						bLenUii[0] = bLen;
						for (int i = 0; i < bLen; i++) {
							bUii[i] = ReFrame[4 + i];
						}
					}

					return true;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x81)) {
					// Status exactly 0x81: error code at byte 4, written-word count at byte 5,
					// identifier from byte 6. bLenUii is left unchanged on this path and on the
					// 0x82 one.
					bErrorCode[0] = ReFrame[4];
					bStatus[0] = (byte) 0x81;
					bWriteLen[0] = ReFrame[5];
					byte bLen = (byte) (((ReFrame[6] >> 3) + 1) * 2);
					for (int i = 0; i < bLen; i++) {
						bUii[i] = ReFrame[6 + i];
					}
					return false;
				} else if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x82)) {
					// Status exactly 0x82: written-word count at byte 4 and identifier from byte
					// 5, one byte earlier because there is no error code.
					bErrorCode[0] = -1;
					bStatus[0] = (byte) 0x82;
					bWriteLen[0] = ReFrame[4];
					byte bLen = (byte) (((ReFrame[5] >> 3) + 1) * 2);
					for (int i = 0; i < bLen; i++) {
						bUii[i] = ReFrame[5 + i];
					}
					return false;
				} else {
					bErrorCode[0] = -1;
					bStatus[0] = (byte) 0x80;
					bWriteLen[0] = 0;
					return false;
				}
			} else {
				// A failed receive or send leaves bStatus untouched here, whereas
				// UhfBlockWriteDataByEPC sets 0x80.
				bErrorCode[0] = -1;
				bWriteLen[0] = 0;
				return false;
			}
		} else {
			bErrorCode[0] = -1;
			bWriteLen[0] = 0;
			return false;
		}
	}

	/**
	 * Sends a read request built from password, bank, pointer, word count, bOption and bPayLoad.
	 * Success needs status exactly 1, and the data frames are read later by
	 * UhfGetDataFromMultiTag, which only receives.
	 */
	public boolean UhfStartReadDataFromMultiTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte bOption, byte[] bPayLoad, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		byte bPtr1_flg = 0;
		byte bPtr2_flg = 0;
		// bPayLoadLen counts the option byte plus the payload bytes: 3 when bit 0 of bOption is
		// clear (two payload bytes), and 6 when it is set, with one more byte counted through
		// bPtr2_flg when bit 7 of bPayLoad[1] is set.
		byte bPayLoadLen = 3;

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		// Bit 7 of bPtr[0] sets bPtr1_flg, which moves count, option and payload one place right.
		if ((bPtr[0] & 0x80) == 0x80) {
			bPtr1_flg = 1;
		}
		// Count and option sit at 9 and 10, or at 10 and 11 when bPtr1_flg is 1.
		SeFrame[9 + bPtr1_flg] = bCnt;
		SeFrame[10 + bPtr1_flg] = bOption;
		if ((bOption & 0x01) == 0x00) {
			SeFrame[11 + bPtr1_flg] = bPayLoad[0];
			SeFrame[12 + bPtr1_flg] = bPayLoad[1];
		} else {
			bPayLoadLen = 6;
			SeFrame[11 + bPtr1_flg] = bPayLoad[0];
			SeFrame[12 + bPtr1_flg] = bPayLoad[1];
			if ((SeFrame[12 + bPtr1_flg] & 0x80) == 0x80) {
				bPtr2_flg = 1;
			}
			SeFrame[13 + bPtr1_flg] = bPayLoad[2];
			SeFrame[14 + bPtr1_flg] = bPayLoad[3];
			SeFrame[15 + bPtr1_flg] = bPayLoad[4];
			SeFrame[15 + bPtr1_flg + bPtr2_flg] = bPayLoad[4 + bPtr2_flg];
		}

		if ((flagCrc & 0x01) == 1) {
			// Example with bPtr1_flg 0, bit 0 of bOption clear and CRC on: length 9 + 2 + 0 + 3 +
			// 0 = 14, CRC input 12 bytes, CRC at 13 and 14, EOF at 15, selen 16.
			SeFrame[1] = (byte) (9 + 2 + bPtr1_flg + bPayLoadLen + bPtr2_flg);
			SeFrame[2] = (byte) 0xA6;
			byte[] CrcInput = new byte[9 + bPtr1_flg + bPayLoadLen + bPtr2_flg];
			for (int i = 0; i < 9 + bPtr1_flg + bPayLoadLen + bPtr2_flg; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[10 + bPtr1_flg + bPayLoadLen + bPtr2_flg] = CrcOutput[0];
			SeFrame[11 + bPtr1_flg + bPayLoadLen + bPtr2_flg] = CrcOutput[1];
			SeFrame[12 + bPtr1_flg + bPayLoadLen + bPtr2_flg] = Frame.SE_EOF;
			selen = 13 + bPtr1_flg + bPayLoadLen
					+ bPtr2_flg;
		} else {
			SeFrame[1] = (byte) (7 + 2 + bPtr1_flg + bPayLoadLen + bPtr2_flg);
			SeFrame[2] = Command.RLM_READ_DATA_ANTI_SINGLE;
			SeFrame[10 + bPtr1_flg + bPayLoadLen + bPtr2_flg] = Frame.SE_EOF;
			selen = 11 + bPtr1_flg + bPayLoadLen
					+ bPtr2_flg;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 1)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Receives one frame of the read started by UhfStartReadDataFromMultiTag. Status 0 carries one
	 * data block and status 1 adds a second block after it, each preceded by a two-byte big-endian
	 * length; the answering tag's identifier follows the data.
	 */
	public boolean UhfGetDataFromMultiTag(byte[] bStatus, byte[] bfDataLen,
			byte[] bfReadData, byte[] bsDataLen, byte[] bsReadData,
			byte[] bUii, byte[] bLenUii) {
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		byte EBV_flg = 0;
		int bData1_Len = 0;

		if (comm.ReceiveCommand(ReFrame, dataLen)) {
			if ((ReFrame[1] & 0x80) == 0x80) {
				EBV_flg = 1;
			}
			// Bit 7 of the reply command byte is masked off before comparing.
			if ((ReFrame[2 + EBV_flg] & 0x7f) == Command.RLM_READ_DATA_ANTI_SINGLE) {
				if (((ReFrame[3 + EBV_flg] & 0xff) == 0)
						|| ((ReFrame[3 + EBV_flg] & 0xff) == 1)) {
					bStatus[0] = ReFrame[3
							+ EBV_flg];
					// The first block length is read unsigned, big-endian, from bytes 4 and 5
					// (plus EBV_flg) and returned split back into two bytes.
					bData1_Len = ((ReFrame[4 + EBV_flg] & 0xff) << 8) + (ReFrame[5 + EBV_flg] & 0xff);
					bfDataLen[0] = (byte) (bData1_Len >> 8);
					bfDataLen[1] = (byte) bData1_Len;
					for (int i = 0; i < bData1_Len; i++) {
						bfReadData[i] = ReFrame[6 + EBV_flg + i];
					}
					int bData2_Len = 0;
					if (((ReFrame[3 + EBV_flg] & 0xff) == 1)) {
						bData2_Len = ((ReFrame[6
								+ EBV_flg + bData1_Len] & 0xff) << 8) + (ReFrame[7
								+ EBV_flg + bData1_Len] & 0xff);
						for (int i = 0; i < bData2_Len; i++) {
							bsReadData[i] = ReFrame[8
									+ EBV_flg + bData1_Len + i];
						}

						bsDataLen[0] = ReFrame[6
								+ EBV_flg + bData1_Len];
						bsDataLen[1] = ReFrame[7
								+ EBV_flg + bData1_Len];
						// Adding 2 for the second length field lets one offset locate the
						// identifier. With EBV_flg 0, a 4-byte first block and a 2-byte second
						// block, the identifier starts at 6 + 0 + 4 + 4 = 14.
						bData2_Len = bData2_Len + 2;
					}

					byte bLen = (byte) ((((ReFrame[6
							+ EBV_flg + bData1_Len + bData2_Len]) >> 3) + 1) * 2);
					bLenUii[0] = bLen;
					for (int i = 0; i < bLen; i++) {
						bUii[i] = ReFrame[6
								+ EBV_flg + bData1_Len + bData2_Len + i];
					}
					return true;
				} else {
					// A matching command with any other status still returns true, with every out
					// array left as it was.
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads RLEN register bytes starting at RADD into bReg. bStatus[0] is 0 on success, the
	 * reader's nonzero status when it rejects the request, and -1 when sending, receiving or the
	 * echo fails.
	 */
	public boolean UhfGetRegister(int RADD, int RLEN, byte[] bStatus,
			byte[] bReg, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		byte Ebv_flg = 0;
		int EBV_value = 0;
		int i = 0;

		SeFrame[0] = Frame.SE_SOF;
		// RADD and RLEN each go out as two bytes, high byte first; only their low 16 bits are
		// sent.
		SeFrame[3] = (byte) (RADD >> 8);
		SeFrame[4] = (byte) (RADD & 0xff);
		SeFrame[5] = (byte) (RLEN >> 8);
		SeFrame[6] = (byte) (RLEN & 0xff);
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 8;
			SeFrame[2] = (byte) 0xB0;
			byte[] CrcInput = new byte[6];
			for (i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[7] = CrcOutput[0];
			SeFrame[8] = CrcOutput[1];
			SeFrame[9] = Frame.SE_EOF;
			selen = 10;
			// EBV_value is the expected reply length: length, command, status, RLEN data bytes and
			// two CRC bytes. Above 127 the reply's length field takes two bytes.
			EBV_value = RLEN + 5;
		} else {
			SeFrame[1] = 6;
			SeFrame[2] = Command.RLM_READ_REG;
			SeFrame[7] = Frame.SE_EOF;
			selen = 8;
			EBV_value = RLEN + 3;
		}
		// RLEN 0 is sent as 0 and then treated as reading up to address 512. With RADD 0x10 the
		// loop copies 496 bytes, and the reply is taken to have a two-byte length field.
		if (RLEN == 0) {
			RLEN = 512 - RADD;
			Ebv_flg = 1;
		} else if (EBV_value > 127) {
			Ebv_flg = 1;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2 + Ebv_flg] == SeFrame[2])
						&& ((ReFrame[3 + Ebv_flg] & 0xff) == 0x00)) {

					// The copy count is RLEN as adjusted above, not the reply's own length field.
					for (i = 0; i < RLEN; i++) {
						bReg[i] = ReFrame[4 + i
								+ Ebv_flg];
					}
					bStatus[0] = 0;
					return true;
				} else if ((ReFrame[2 + Ebv_flg] == SeFrame[2])
						&& ((ReFrame[3 + Ebv_flg] & 0xff) != 0x00)) {
					// A matching echo with nonzero status passes that status back as the failure
					// reason.
					bStatus[0] = ReFrame[3 + Ebv_flg];
					return false;
				}
			}
		}
		bStatus[0] = -1;
		return false;
	}

	/**
	 * Writes RLEN bytes of bRegData to the registers from RADD, using a two-byte length field when
	 * the length exceeds 127. bStatus[0] is 0 on success or the reader's nonzero status; on a
	 * send, receive or echo failure bStatus is left unchanged.
	 */
	public boolean UhfSetRegister(int RADD, int RLEN, byte[] bRegData,
			byte[] bStatus, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		int EBV_value = 0;
		int i = 0;
		byte NV_len = 0;

		SeFrame[0] = Frame.SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			// The length counts the length byte, command, two address bytes, two length bytes, the
			// data and two CRC bytes, that is RLEN + 8.
			EBV_value = RLEN + 8;

			if (EBV_value > 0x7f) {
				// A two-byte length field adds one byte to the frame, so it encodes EBV_value + 1.
				// RLEN 130 gives 138 + 1 = 139, split as 0x80 | (139 >> 7) = 0x81 and 139 & 0x7F =
				// 0x0B, and NV_len then shifts every later field by one.
				SeFrame[1] = (byte) (((EBV_value + 1) >> 7) | 0x80);
				SeFrame[2] = (byte) ((EBV_value + 1) & 0x7f);
				NV_len = 1;
			} else {
				SeFrame[1] = (byte) (EBV_value);
				NV_len = 0;
			}

			SeFrame[2 + NV_len] = (byte) 0xB1;
			SeFrame[3 + NV_len] = (byte) (RADD >> 8);
			SeFrame[4 + NV_len] = (byte) RADD;
			SeFrame[5 + NV_len] = (byte) (RLEN >> 8);
			SeFrame[6 + NV_len] = (byte) RLEN;
			for (int j = 0; j < RLEN; j++) {
				SeFrame[7 + NV_len + j] = bRegData[j];
			}

			// The CRC covers index 1 through the last data byte. For RLEN 130 that is 138 + 1 - 2
			// = 137 bytes, with CRC at 138 and 139, EOF at 140 and selen 141.
			byte[] CrcInput = new byte[EBV_value + NV_len - 2];
			for (i = 0; i < (EBV_value + NV_len - 2); i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[(EBV_value + NV_len) - 1] = CrcOutput[0];
			SeFrame[(EBV_value + NV_len)] = CrcOutput[1];
			SeFrame[(EBV_value + NV_len) + 1] = Frame.SE_EOF;
			selen = (EBV_value + NV_len) + 2;
		} else {
			EBV_value = RLEN + 6;

			if (EBV_value > 0x7f) {
				SeFrame[1] = (byte) (((EBV_value + 1) >> 7) | 0x80);
				SeFrame[2] = (byte) ((EBV_value + 1) & 0x7f);
				NV_len = 1;
			} else {
				SeFrame[1] = (byte) EBV_value;
				NV_len = 0;
			}

			SeFrame[2 + NV_len] = Command.RLM_WRITE_REG;
			SeFrame[3 + NV_len] = (byte) (RADD >> 8);
			SeFrame[4 + NV_len] = (byte) RADD;
			SeFrame[5 + NV_len] = (byte) (RLEN >> 8);
			SeFrame[6 + NV_len] = (byte) RLEN;
			for (i = 0; i < RLEN; i++) {
				SeFrame[7 + NV_len + i] = bRegData[i];
			}

			// Without CRC, EOF sits right after the data, at index EBV_value + NV_len + 1.
			SeFrame[EBV_value + NV_len + 1] = Frame.SE_EOF;
			selen = EBV_value + NV_len + 2;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				// The reply echo is read at fixed index 2, so the reply is taken to have a
				// one-byte length field.
				if ((ReFrame[2] == SeFrame[2 + NV_len])
						&& ((ReFrame[3] & 0xff) == 0x00)) {
					bStatus[0] = 0;
					return true;
				} else if ((ReFrame[2] == SeFrame[2 + NV_len])
						&& ((ReFrame[3] & 0xff) != 0x00)) {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Sends RLM_RESET_REG with no payload; success needs status exactly 0.
	 */
	public boolean UhfResetRegister(byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 4;
			SeFrame[2] = (byte) 0xB2;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 2;
			SeFrame[2] = Command.RLM_RESET_REG;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x00)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sends RLM_SAVE_REG with no payload, with the same frame shape and status rule as
	 * UhfResetRegister.
	 */
	public boolean UhfSaveRegister(byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 4;
			SeFrame[2] = (byte) 0xB3;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 2;
			SeFrame[2] = Command.RLM_SAVE_REG;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x00)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Adds one filter record taken from pSrecord[0], whose mask length Len is given in bits.
	 * bStatus[0] is 0 on success, the reply status byte on any other received reply, and -1 when
	 * sending or receiving fails.
	 */
	public boolean UhfAddFilter(ModuleCommand.Srecord[] pSrecord, byte[] bStatus, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		byte NV_len = 0;

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = pSrecord[0].Sindex;
		SeFrame[4] = pSrecord[0].Slen;
		SeFrame[5] = pSrecord[0].Target;
		SeFrame[6] = pSrecord[0].Action;
		SeFrame[7] = pSrecord[0].Bank;
		SeFrame[8] = pSrecord[0].Ptr[0];
		// Bit 7 of the pointer's first byte adds the second pointer byte and starts NV_len, the
		// count of bytes beyond the fixed layout, at 1.
		if ((SeFrame[8] & 0x80) == 0x80) {
			SeFrame[9] = pSrecord[0].Ptr[1];
			NV_len = 1;
		}
		SeFrame[9 + NV_len] = pSrecord[0].Len;

		// Len is in bits: Len / 8 whole bytes, plus one more byte for any remainder. Len 20 sends
		// 2 + 1 = 3 mask bytes, Mask[0] to Mask[2].
		int MASK_len_I = (SeFrame[9 + NV_len]) / 8;
		int MASK_len_D = (SeFrame[9 + NV_len]) % 8;
		for (int i = 0; i < MASK_len_I; i++, NV_len++) {
			SeFrame[10 + NV_len] = pSrecord[0].Mask[i];
		}

		if (MASK_len_D != 0) {
			SeFrame[10 + NV_len] = pSrecord[0].Mask[MASK_len_I];
			NV_len++;
		}

		// Trancate follows the last mask byte.
		SeFrame[10 + NV_len] = pSrecord[0].Trancate;

		if ((flagCrc & 0x01) == 1) {
			// Example with a one-byte pointer, Len 20 and CRC on: NV_len 3, length 15, CRC input
			// 13 bytes, CRC at 14 and 15, EOF at 16, selen 17.
			SeFrame[1] = (byte) (10 + 2 + NV_len);
			SeFrame[2] = (byte) 0xB8;
			byte[] CrcInput = new byte[10 + NV_len];
			for (int i = 0; i < 10 + NV_len; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[11 + NV_len] = CrcOutput[0];
			SeFrame[12 + NV_len] = CrcOutput[1];
			SeFrame[13 + NV_len] = Frame.SE_EOF;
			selen = 14 + NV_len;
		} else {
			SeFrame[1] = (byte) (8 + 2 + NV_len);
			SeFrame[2] = Command.RLM_ADD_SELECT;
			SeFrame[11 + NV_len] = Frame.SE_EOF;
			selen = 12 + NV_len;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x00)) {
					bStatus[0] = 0;
					return true;
				} else {
					// Any received reply that fails the test, including one whose echo does not
					// match, reports its status byte.
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		bStatus[0] = -1;
		return false;
	}

	/**
	 * Deletes the filter record at bSindex, reporting status the same way as UhfAddFilter.
	 */
	public boolean UhfDeleteFilterByIndex(byte bSindex, byte[] bStatus,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bSindex;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 5;
			SeFrame[2] = (byte) 0xB9;
			byte[] CrcInput = { SeFrame[1], SeFrame[2], SeFrame[3] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[4] = CrcOutput[0];
			SeFrame[5] = CrcOutput[1];
			SeFrame[6] = Frame.SE_EOF;
			selen = 7;
		} else {
			SeFrame[1] = 3;
			SeFrame[2] = Command.RLM_DELETE_SELECT;
			SeFrame[4] = Frame.SE_EOF;
			selen = 5;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x00)) {
					bStatus[0] = 0;
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		bStatus[0] = -1;
		return false;
	}

	/**
	 * Asks for bSnum filter records starting at bSindex; the records arrive in later frames read
	 * by UhfReadFilterByIndex. Success needs status exactly 1, and bStatus[0] receives the status
	 * byte whenever a reply arrives.
	 */
	public boolean UhfStartGetFilterByIndex(byte bSindex, byte bSnum,
			byte[] bStatus, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bSindex;
		SeFrame[4] = bSnum;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 6;
			SeFrame[2] = (byte) 0xBA;
			byte[] CrcInput = new byte[4];
			for (int i = 0; i < 4; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[5] = CrcOutput[0];
			SeFrame[6] = CrcOutput[1];
			SeFrame[7] = Frame.SE_EOF;
			selen = 8;
		} else {
			SeFrame[1] = 4;
			SeFrame[2] = Command.RLM_GET_SELECT;
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x01)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		bStatus[0] = -1;
		return false;
	}

	/**
	 * Receives one filter record frame without sending and rebuilds it into pSrecord[0].
	 * bStatus[0] takes the reply status for a parsed record or a rejected reply, and -1 otherwise.
	 */
	public boolean UhfReadFilterByIndex(byte[] bStatus, ModuleCommand.Srecord[] pSrecord) {
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		int NV_len = 0, sleen = 0;

		if (comm.ReceiveCommand(ReFrame, dataLen)) {
			// Before any field is read, the command byte masked with 0x7E must match, the status
			// must be 0 or 1, and the length byte must exceed 8.
			if (((ReFrame[2] & 0x7e) == Command.RLM_GET_SELECT)
					&& ((ReFrame[3] & 0xff) == 0x00 || (ReFrame[3] & 0xff) == 0x01)
					&& ReFrame[1] > 0x08) {
				// Fresh arrays replace whatever Mask and Ptr pSrecord[0] held, so the caller's
				// earlier arrays are not written.
				pSrecord[0].Mask = new byte[32];
				pSrecord[0].Ptr = new byte[2];
				pSrecord[0].Sindex = ReFrame[4];
				pSrecord[0].Slen = ReFrame[5];
				pSrecord[0].Target = ReFrame[6];
				pSrecord[0].Action = ReFrame[7];
				pSrecord[0].Bank = ReFrame[8];
				pSrecord[0].Ptr[0] = ReFrame[9];
				if ((ReFrame[9] & 0x80) == 0x80) {
					pSrecord[0].Ptr[1] = ReFrame[10];
					NV_len = 1;
				}

				pSrecord[0].Len = ReFrame[10
						+ NV_len];
				int MASK_len_I = (ReFrame[10
						+ NV_len] / 8);
				int MASK_len_D = (ReFrame[10
						+ NV_len] % 8);
				if (MASK_len_D != 0) {
					MASK_len_D = 1;
				}

				int i;
				for (i = 0; i < MASK_len_I; i++) {
					// Logs each mask byte before it is stored; the logged Mask value is still 0
					// from the fresh allocation.
					Log.v("BreakPoint", "NV_len:" + NV_len + " " + "i:" + i);
					Log.v("BreakPoint",
							"ReFrame: "
									+ ReFrame[11 + NV_len + i]);
					Log.v("BreakPoint", "Mask: " + pSrecord[0].Mask[i]);
					pSrecord[0].Mask[i] = ReFrame[11 + NV_len + i];
				}
				NV_len += i;

				if (MASK_len_D != 0) {
					pSrecord[0].Mask[i] = ReFrame[11 + NV_len];
					NV_len++;
				}
				// Trancate is read from reply index Slen + 3, where Slen is reply byte 5; Slen
				// 0x0C gives index 15.
				sleen = (byte) (ReFrame[5] + 3);
				pSrecord[0].Trancate = ReFrame[sleen];
				bStatus[0] = ReFrame[3];
				return true;
			} else {
				// A reply with a matching command but a failing status or length still reports its
				// status. With a mismatched command, bStatus falls through to -1.
				if ((ReFrame[2] & 0x7f) == Command.RLM_GET_SELECT) {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		bStatus[0] = -1;
		return false;
	}

	/**
	 * Selects filter records by bSindex and bSnum. Success needs status exactly 0, and bStatus[0]
	 * takes the reply status whenever a reply arrives.
	 */
	public boolean UhfSelectFilterByIndex(byte bSindex, byte bSnum,
			byte[] bStatus, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = bSindex;
		SeFrame[4] = bSnum;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 6;
			SeFrame[2] = (byte) 0xBB;
			byte[] CrcInput = new byte[4];
			for (int i = 0; i < 4; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[5] = CrcOutput[0];
			SeFrame[6] = CrcOutput[1];
			SeFrame[7] = Frame.SE_EOF;
			selen = 8;
		} else {
			SeFrame[1] = 4;
			SeFrame[2] = Command.RLM_CHOOSE_SELECT;
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		bStatus[0] = -1;
		return false;
	}

	/**
	 * Sends RLM_STANDBY with no payload; success needs status exactly 0.
	 */
	public boolean UhfEnterSleepMode(byte flagCrc) {

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 4;
			SeFrame[2] = (byte) 0xD0;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		}
		else {
			SeFrame[1] = 2;
			SeFrame[2] = Command.RLM_STANDBY;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xff) == 0x00)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Opens the port itself with macStr, unlike the other commands, and sends RLM_START_UPDATE. On
	 * status 0 the four reply bytes after the status go to RN32.
	 */
	public boolean UhfUpdataInit(String macStr, byte[] bStatus, byte[] RN32,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];

		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 4;
			SeFrame[2] = (byte) 0xD3;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 2;
			SeFrame[2] = Command.RLM_START_UPDATE;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}

		// The frame is built before the port is opened, so a failed open returns false without
		// touching bStatus.
		if (!comm.SetupComPort(macStr)) {
			return false;
		} else {
			if (comm.SendCommand(SeFrame, selen)) {
				if (comm.ReceiveCommand(ReFrame, dataLen)) {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0xff) == 0x00)) {
						bStatus[0] = 0;
						// RN32 needs at least four bytes.
						for (int i = 0; i < 4; i++) {
							RN32[i] = ReFrame[4
									+ i];
						}
						return true;
					} else {
						bStatus[0] = ReFrame[3];
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sends the four RN32 bytes as payload.
	 */
	public boolean UhfUpdateSendRN32(byte[] RN32, byte[] bStatus, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = RN32[0];
		SeFrame[4] = RN32[1];
		SeFrame[5] = RN32[2];
		SeFrame[6] = RN32[3];
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 8;
			SeFrame[2] = (byte) 0xD4;
			byte[] CrcInput = new byte[6];
			for (int i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[7] = CrcOutput[0];
			SeFrame[8] = CrcOutput[1];
			SeFrame[9] = Frame.SE_EOF;
			selen = 10;
		} else {
			SeFrame[1] = 6;
			SeFrame[2] = Command.RLM_SEND_INVERSE;
			SeFrame[7] = Frame.SE_EOF;
			selen = 8;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& (ReFrame[3] == 0x00)) {
					// The status byte goes to bStatus[0] on success and failure alike; after a
					// failed send or receive it is left unchanged.
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Sends four FILESIZE bytes as payload, in the same frame shape as UhfUpdateSendRN32.
	 */
	public boolean UhfUpdateSendSize(byte[] bStatus, byte[] FILESIZE,
			byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		SeFrame[3] = FILESIZE[0];
		SeFrame[4] = FILESIZE[1];
		SeFrame[5] = FILESIZE[2];
		SeFrame[6] = FILESIZE[3];
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 8;
			SeFrame[2] = (byte) 0xD6;
			byte[] CrcInput = new byte[6];
			for (int i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[7] = CrcOutput[0];
			SeFrame[8] = CrcOutput[1];
			SeFrame[9] = Frame.SE_EOF;
			selen = 10;
		}
		else {
			SeFrame[1] = 6;
			SeFrame[2] = Command.RLM_START_TRANS;
			SeFrame[7] = Frame.SE_EOF;
			selen = 8;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& (ReFrame[3] == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Sends one data packet made of PACKNUM, LASTPACK and iDataLen bytes of TRANDATA, in buffers
	 * of Frame.MAX_LEN. The length field becomes two bytes once the length exceeds 127.
	 */
	public boolean UhfUpdateSendData(byte[] bStatus, byte PACKNUM,
			byte LASTPACK, int iDataLen, byte[] TRANDATA, byte flagCrc) {
		byte[] SeFrame = new byte[Frame.MAX_LEN];
		byte[] ReFrame = new byte[Frame.MAX_LEN];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		int len = 0;
		int EBV_flg = 0;
		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			// With CRC the length counts the length byte, command, PACKNUM, LASTPACK, the data and
			// two CRC bytes: 6 + iDataLen.
			len = 6 + iDataLen;
			if (len > 127) {
				// A two-byte length field adds one byte, hence len++. iDataLen 128 gives 134 + 1 =
				// 135, sent as 0x81 and 0x07, and the command moves to index 3.
				len++;
				SeFrame[1] = (byte) ((len >> 7) | 0x80);
				SeFrame[2] = (byte) (len & 0x7F);
				EBV_flg = 1;
			} else {
				SeFrame[1] = (byte) (len & 0x7F);
				EBV_flg = 0;
			}
			SeFrame[2 + EBV_flg] = (byte) 0xD7;
			SeFrame[3 + EBV_flg] = PACKNUM;
			SeFrame[4 + EBV_flg] = LASTPACK;
			for (int i = 0; i < iDataLen; i++) {
				SeFrame[5 + EBV_flg + i] = TRANDATA[i];
			}

			// The CRC input runs from index 1 to the last data byte: 4 + iDataLen + EBV_flg bytes.
			byte[] CrcInput = new byte[4 + iDataLen + EBV_flg];
			for (int i = 0; i < (4 + iDataLen + EBV_flg); i++) {
				CrcInput[i] = SeFrame[i + 1];
			}

			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[(5 + iDataLen + EBV_flg)] = CrcOutput[0];
			SeFrame[(6 + iDataLen + EBV_flg)] = CrcOutput[1];
			SeFrame[(7 + iDataLen + EBV_flg)] = Frame.SE_EOF;
			selen = (8 + iDataLen + EBV_flg);
		} else {
			len = 4 + iDataLen;
			if (len > 127) {
				len++;
				SeFrame[1] = (byte) ((len >> 7) | 0x80);
				SeFrame[2] = (byte) (len & 0x7F);
				EBV_flg = 1;
			} else {
				SeFrame[1] = (byte) (len & 0x7F);
				EBV_flg = 0;
			}
			SeFrame[2 + EBV_flg] = Command.RLM_TRAN_PACKAGE;
			SeFrame[3 + EBV_flg] = PACKNUM;
			SeFrame[4 + EBV_flg] = LASTPACK;
			for (int i = 0; i < iDataLen; i++) {
				SeFrame[5 + EBV_flg + i] = TRANDATA[i];
			}
			SeFrame[5 + iDataLen + EBV_flg] = Frame.SE_EOF;
			selen = (6 + iDataLen + EBV_flg);
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				// The reply command is read at index 2 but compared with the command byte wherever
				// it sits in the sent frame.
				if ((ReFrame[2] == SeFrame[2
						+ EBV_flg])
						&& (ReFrame[3] == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Sends RLM_END_UPDATE with no payload. Status 0 means success, and bStatus[0] receives the
	 * status byte whenever a reply arrives.
	 */
	public boolean UhfUpdataCommit(byte[] bStatus, byte flagCrc) {
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int selen = 0;
		byte[] CrcOutput = new byte[2];
		int[] dataLen = new int[1];
		SeFrame[0] = Frame.SE_SOF;
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 4;
			SeFrame[2] = (byte) 0xD8;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = Frame.SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 2;
			SeFrame[2] = Command.RLM_END_UPDATE;
			SeFrame[3] = Frame.SE_EOF;
			selen = 4;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen)) {
				if ((ReFrame[2] == SeFrame[2])
						&& (ReFrame[3] == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;
	}
}
