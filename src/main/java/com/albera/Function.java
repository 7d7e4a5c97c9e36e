/*
 * Formats the first len bytes of an array as upper-case hex, two digits per byte, for log output.
 */
package com.albera;

/**
 * Helpers for the log lines of Comm.
 */
public class Function
{
	/**
	 * @param src  bytes to show
	 * @param len  how many of them, from the first
	 * @return the first len bytes as two-digit hex, e.g. "AA0200"
	 */
	public String bytesToHexString(byte[] src, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			// The & 0xFF passes the byte on as a value from 0 to 255, so (byte) 0xAA prints as AA.
			sb.append(String.format("%02X", src[i] & 0xFF));
		}
		return sb.toString();
	}
}
