package com.bx.bluetooth;

public interface IBluetoothConnectionListener 
{
    /**
     * arg1 is the byte count and arg2 the offset into mmBuffer, as ConnectedThread calls it.
     */
    public void obtainMessage(int arg1, int arg2, byte[] mmBuffer);
}
