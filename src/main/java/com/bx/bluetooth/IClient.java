package com.bx.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * Implementations are called on the ConnectThread, not the UI thread.
 */
public interface IClient
{
	//Listener for ConnectThread when a connection is established
	
    void onJoinedTo( BluetoothSocket mmSocket ); 
}
