/*
 * Connection states whose ordinals, 0 to 5, reach native code as integers.
 */
package com.bx.bluetooth;

enum BluetoothConnectionState
{
	BLUETOOTH_STATUS_UNKNOWN,
	BLUETOOTH_NOT_CONNECTED,
	BLUETOOTH_JOINING_AS_CLIENT,
	BLUETOOTH_LISTENING_AS_SERVER,
	BLUETOOTH_CONNECTED_AS_CLIENT,
	BLUETOOTH_CONNECTED_AS_SERVER
}
