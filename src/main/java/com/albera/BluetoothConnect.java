/*
 * Opens an RFCOMM connection to a remote Bluetooth device, given by MAC address, through the
 * default adapter and the serial-port UUID below. It hands back the connected socket, or null when
 * the socket can't be created or the connect fails.
 */
package com.albera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnect
{
	Function fun = new Function();
	private BluetoothSocket mBluetoothSocket;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;

	//SPP profile首先检索的uuid
	private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * 得到初始化好的BluetoothSocket
	 * @param macStr mac地址
	 * @return  BluetoothSocket
	 */
	public BluetoothSocket startConnectThread(String macStr)
	{
		BluetoothSocket tmp = null;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address; that exception
		// is not caught here, so it reaches the caller.
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(macStr);
		try
		{
			/** 请注意这里，通过调用device中的createRfcommSocketToServiceRecord
			 * (MY_UUID_SECURE);来获得Socket */
			tmp = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
		}
		catch (IOException e)
		{
			return null;
		}
		mBluetoothSocket = tmp;
		// Discovery slows a connect down, so it is cancelled first.
		mBluetoothAdapter.cancelDiscovery();
		try
		{
			/** 调用Socket类的Connect建立Socket连接 */
			mBluetoothSocket.connect();
		}
		catch (IOException connectException)
		{
			/** 如果Connect()抛出异常，表示SOCKET连接失败 */
			try
			{
				// A failed connect closes the socket before returning. A close error is ignored
				// because null is returned either way, and SetupComPort in Comm reads that null as
				// a failed setup.
				mBluetoothSocket.close();
			}
			catch (IOException closeException)
			{
			}
			return null;
		}
		/** 否则开始管理socket */
		return mBluetoothSocket;
	}
}
