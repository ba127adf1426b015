package com.bx.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Waits for one incoming RFCOMM connection, hands it to the parent, then ends.
 */
public class AcceptThread extends Thread 
{
	private IHost parent = null;

	private final BluetoothServerSocket mmServerSocket;

	public AcceptThread(IHost parent ,BluetoothAdapter mAdapter, String appName, UUID appID) 
	{
		this.parent = parent;
		BluetoothServerSocket tmp = null;
		try 
		{
			tmp = mAdapter.listenUsingRfcommWithServiceRecord( appName, appID );
		} 
		catch (IOException e) {}
		mmServerSocket = tmp;
	}

	public void run() 
	{
		// Listening could not start; as with a failed join, no one is told.
		if( mmServerSocket == null ) return;
		BluetoothSocket socket = null;
		// Keep listening until exception occurs or a socket is returned
		while (true) 
		{
			try 
			{
				// Blocks until a client connects. cancel() closes the server socket, which makes
				// this throw and ends the thread.
				socket = mmServerSocket.accept();
			} 
			catch (IOException e) {break;}

			// If a connection was accepted
			if (socket != null) 
			{
			  //Unsubscribe to incoming connections
			  try 
				{
					// Closing the server socket after the first accept limits the host to a single
					// client.
					mmServerSocket.close();
				} 
				catch (IOException e) 
				{
					// A failed close is only printed. The accepted socket is still handed on.
					e.printStackTrace();
				}
			    parent.onClientJoined( socket );
				break;
			}
		}
	}

	/** Stops listening for incoming connections */
	public void cancel() 
	{
		if( mmServerSocket == null ) return;
		try 
		{
			mmServerSocket.close();
			} 
		catch (IOException e)  {}
	}
}
