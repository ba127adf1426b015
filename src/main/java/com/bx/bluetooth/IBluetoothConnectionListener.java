package com.bx.bluetooth;

public interface IBluetoothConnectionListener 
{
    /**
     * count bytes from offset in buffer have arrived.
     */
    public void obtainMessage(int count, int offset, byte[] buffer);
}
