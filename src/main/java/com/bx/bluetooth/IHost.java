package com.bx.bluetooth;

import android.bluetooth.BluetoothSocket;

//======================================================================================================

public interface IHost 
	{
    //Listener for AcceptThread, useful when a connection is established
	void onClientJoined( BluetoothSocket mmSocket );
	}
