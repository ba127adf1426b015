package com.bx.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads from a connected socket on its own thread and forwards each chunk. write runs on the
 * caller's thread.
 */
public class ConnectedThread extends Thread 
{
    private final BluetoothSocket mmSocket; 
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;

    IBluetoothConnectionListener listener = null;
    
    public ConnectedThread( BluetoothSocket socket, IBluetoothConnectionListener listener) 
    {
    	this.listener = listener;
        mmSocket = socket;
        	InputStream tmpIn = null;
        	OutputStream tmpOut = null;
 
        // Get the input and output streams, using temp objects because
        // member streams are final
        	try 
        	{
        		tmpIn = socket.getInputStream();
        		tmpOut = socket.getOutputStream();
        		} 
         catch (IOException e) { } 
 
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }
 
    public void run() 
    {
        // One buffer is reused for every read, so listeners must copy what they need before
        // returning.
        byte[] mmBuffer = new byte[1024]; // mmBuffer store for the stream
        int numBytes;
        // Bytes returned from read()
        // Keep listening to the InputStream until an exception occurs
        while (true) 
        {
	 		// Each read delivers whatever has arrived, from 1 to 1024 bytes. One sent message may
	 		// arrive split, or merged with the next.
	 		try 
	        {
	            // Read from the InputStream
	            numBytes = mmInStream.read(mmBuffer);
	            
	            // End of stream: the remote device closed the connection
	            if (numBytes < 0) break;
	            
	            // Pass the received bytes to the listener
				listener.obtainMessage(numBytes,0,mmBuffer); 
	            
	            } 
	        catch (IOException e) { Log.d("Bluetooth", "Error Reading"); break;}
        }
        // The link is over, so the socket is closed and isConnected turns false.
        cancel();
    }
 
    // Call this from the main activity to send data to the remote device
    public void write( byte[] bytes, int off, int length )
    {
    	try 
        {
            // Write errors are only logged. The caller is not told.
            mmOutStream.write( bytes, off, length );
        } 
    	catch (IOException e) { Log.d("Bluetooth", "Error Writing"); } 
    }
 
    // Call this from the main activity to shutdown the connection
    public void cancel() 
    {
    	try 
        {
            mmSocket.close();
        } 
        catch (IOException e) { }
    }
    
    public boolean isConnected()
    {
    	return mmSocket.isConnected();
    }
}
