/*
 * Opens one RFCOMM client connection to a chosen device on its own thread, and only on success
 * passes the socket to the IClient parent.
 */
package com.bx.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

class ConnectThread extends Thread 
{
	BluetoothAdapter mBluetoothAdapter = null;
	
    private IClient parent = null;
	
    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;

    public ConnectThread( IClient parent ,BluetoothDevice device, BluetoothAdapter adaptor, UUID uuid  ) 
    {
        BluetoothSocket tmp = null;
        mmDevice = device;
        mBluetoothAdapter = adaptor;
        this.parent = parent;
        
        try 
        {
            // If creation fails, the socket stays null, and run then returns at once.
            tmp = device.createRfcommSocketToServiceRecord( uuid );
        } 
        catch (IOException e) {}
        mmSocket = tmp;
    }
 
    public void run() 
    {
        // Discovery is cancelled first, because an active scan slows a connection attempt.
        mBluetoothAdapter.cancelDiscovery();
        // Without a socket there is nothing to connect, and, as on a failed connect, no one is told.
        if( mmSocket == null ) return;
        try 
        {
        	// Blocks until the connection succeeds or throws.
        	mmSocket.connect();
        }
        catch (IOException connectException) 
        {
            try 
            {
                mmSocket.close();
            } 
            catch (IOException closeException) { return; }
            // A failed connect tells no one, so BTEAdapter's state stays JOINING_AS_CLIENT.
            return;
        }
        parent.onJoinedTo( mmSocket );
    }
 
    /**
     * Closing the socket from another thread makes a blocked connect throw, which ends run.
     */
    public void cancel() 
    {
        if( mmSocket == null ) return;
        try 
        {
            mmSocket.close();
        } 
        catch (IOException e) { }
    }
}
