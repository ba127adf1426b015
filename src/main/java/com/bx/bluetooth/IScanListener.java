package com.bx.bluetooth;

//======================================================================================================

public interface IScanListener 
{
	//Event that report devices found
    void onDeviceFound( int id, String name);
}
