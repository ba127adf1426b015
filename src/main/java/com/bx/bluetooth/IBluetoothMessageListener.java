/*
 * Receives count bytes that begin at offset in data.
 */
package com.bx.bluetooth;

public interface IBluetoothMessageListener 
{
    void onMessage( byte[] data, int offset, int count );
}
