/*
 * Connects native code to the Bluetooth layer. Native code calls the BTE_ methods, and each
 * forwards to one BTEAdapter. Scan results, joins and received bytes come back through the four
 * listener methods and are passed on to the native static callbacks. BTE_Init must run first,
 * because it creates the adapter.
 */
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.bx.bluetooth.BTEAdapter;
import com.bx.bluetooth.IBluetoothMessageListener;
import com.bx.bluetooth.IClient;
import com.bx.bluetooth.IHost;
import com.bx.bluetooth.IScanListener;
import com.ideaworks3d.marmalade.LoaderActivity;

//======================================================================================================

class BluetoothExt
	implements
		IScanListener,
		IBluetoothMessageListener,
		IClient,
		IHost
	{
	
	/**
	 * Stays null until BTE_Init, and every other BTE_ method dereferences it without a check.
	 */
	BTEAdapter bteAdapter = null;
			
	/**
	 * Request code given to startActivityForResult, so the activity can match the result to the
	 * enable-Bluetooth request.
	 */
	static int REQUEST_ENABLE_BT = 1;
	
//======================================================================================================

	native static void native_scanCallback( int index, String name );
	/**
	 * Native callback for the device name once this side, as client, has joined a host.
	 */
	native static void native_joinedToCallback( String name );
	native static void native_clientJoinedCallback( String name );
	/**
	 * Native callback that receives the bytes read from the open connection.
	 */
	native static void native_messageRecieved( byte[] data, int offset, int count );

//======================================================================================================

	@Override
	public void onDeviceFound( int index, String name ) 
	{
		// The index is the device's position in bteAdapter.devices, the same number BTE_JoinDevice
		// takes; the third device found reports index 2.
		native_scanCallback( index, name ); 
	} 

//======================================================================================================
	   
	@Override
	public void onJoinedTo( BluetoothSocket mmSocket ) 
	{
		native_joinedToCallback( mmSocket.getRemoteDevice().getName() );
	}
	    
//======================================================================================================
   
	@Override
	public void onClientJoined( BluetoothSocket mmSocket )
	{
		native_clientJoinedCallback( mmSocket.getRemoteDevice().getName() );
	}

//======================================================================================================
   
	@Override
	public void onMessage( byte[] data, int offset, int count ) 
	{
			// The data array is ConnectedThread's read buffer, which is overwritten by the next
			// read after this returns, so native code must copy what it needs; offset is 0 for
			// each call made by ConnectedThread.
			native_messageRecieved( data, offset, count );
	}

//======================================================================================================
	
	public void BTE_Init( String appName, String appID )
	{
    Context ctx = LoaderActivity.m_Activity.getApplicationContext();
		bteAdapter = new BTEAdapter();
		// This object is passed as both the scan listener and the message listener.
		bteAdapter.init(appName, appID, this, ctx,  this );
		
	}
	
//======================================================================================================
	
	public void BTE_StartSearch()
	{
		// Clears the found-device list, and after 12 seconds the scan is stopped on this
		// activity's UI thread.
		bteAdapter.startScan( LoaderActivity.m_Activity );
	}
	
//======================================================================================================
	
	public void BTE_StopSearch()
	{
		bteAdapter.stopScan();
	}

//======================================================================================================
	
	public boolean BTE_IsBluetoothEnabled()
	{
		return bteAdapter.isBluetoothEnabled();
	}
		
//======================================================================================================
	
	public void BTE_EnableBluetooth()
	{
		bteAdapter.enableBluetooth( LoaderActivity.m_Activity, REQUEST_ENABLE_BT );
	}
	
//======================================================================================================
	
	public void BTE_BluetoothExpose( int time )
	{
		// time goes in as the discoverable duration; any running scan is stopped first.
		bteAdapter.expose(LoaderActivity.m_Activity, time);	
	}

//======================================================================================================
	
	public boolean BTE_IsScanning()
  {
    // Reports the adapter's own flag, set by startScan and cleared by stopScan, not the system's
    // discovery state.
    return bteAdapter.isDiscovering();
  }
	
//======================================================================================================
	
	public int BTE_DevicesCount()
	{
		// Counts the devices found since the last scan started; the list is emptied when a
		// connection is made.
		return bteAdapter.devices.size();
	}
	
//======================================================================================================
	
	public void BTE_JoinDevice( int id )
	{
		// An id outside 0 to count-1 is ignored, and no callback follows.
		bteAdapter.joinTo( this, id );
		
	}
	
//======================================================================================================
	
	public void BTE_Host()
	{
		bteAdapter.host( this );
	}
	
//======================================================================================================
	
	public void BTE_Send( byte[] data, int size )
	{
		// Sends bytes 0 to size-1 of data; nothing is sent without a connection, and write errors
		// are only logged.
		bteAdapter.sendMessage(data, size);
	}

//======================================================================================================
	
	public void BTE_Terminate()
	{
		bteAdapter.terminate();
	}
	
//======================================================================================================
	
	public boolean BTE_IsConnected()
	{
		return bteAdapter.isConnected();
	}
	
//======================================================================================================
	
	public boolean BTE_IsServer()
	{
		return bteAdapter.isServer();
	}
	
//======================================================================================================
	
	public boolean BTE_IsClient()
	{
		return bteAdapter.isClient();
	}

//======================================================================================================
	
	public void BTE_Disconnect()
	{
		bteAdapter.disconnect();
	}
		
//======================================================================================================
	
	public int BTE_GetConnectionState()
	{
		// Returns the BluetoothConnectionState ordinal, for example 4 while connected as client.
		return bteAdapter.getConnectionState();	
	}
}
//======================================================================================================
