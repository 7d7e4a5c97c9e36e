/*
 * Stand-in for the reader module, a device: a Robolectric shadow of BluetoothDevice whose RFCOMM
 * socket leads to a ReaderStandIn instead of a radio. Registered in robolectric.properties, so
 * tests and the example reach the stand-in exactly as the library reaches a real reader.
 */
package com.albera.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {

    /** Each socket is a newly powered reader with its own state. */
    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // Unlike Android, which uses the uuid to find the remote service, this ignores it and
        // wires the socket's streams to a ReaderStandIn thread.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        Thread reader = new Thread(new ReaderStandIn(socket, pipes.getOutputStreamSink(),
                pipes.getInputStreamFeeder()), "reader stand-in");
        reader.setDaemon(true);
        reader.start();
        return socket;
    }
}
