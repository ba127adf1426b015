package com.bx.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

//======================================================================================================

public class BTEAdapter 
	implements
		IHost,
		IBluetoothConnectionListener,
		IClient
	{
	//======================================================================================================
	
	private UUID uuid;
	
	/**
	 * The service record name when hosting.
	 */
	private String appName;
	
	private BluetoothConnectionState connectionType = BluetoothConnectionState.BLUETOOTH_NOT_CONNECTED;
	
	/**
	 * Replaced on every stopScan, since a cancelled Timer cannot schedule new tasks.
	 */
	private Timer timer = new Timer(); //Timer that stops discovery after a delay
	
	private Context context = null; //Context sending the request
	
	private Activity act = null; //Activity to send messages to the UI thread
	
	private IScanListener listener = null; //Listener for found devices
	
	private BluetoothAdapter adapter = null; //Bluetooth adaptor
	
	private boolean discovering = false; //Flag to know if the adaptor is discovering
	
	ConnectedThread connection = null; //Current connection
	
	IHost hostListener = null; //Listener notified when a client joins
	IClient clientListener = null; //Listener notified when joined to a host
	IBluetoothMessageListener messageListener = null; //Message listener for received bytes
	
	
	//======================================================================================================
	
	//Public attribute containing the devices
	
	public ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	
	//======================================================================================================
	
	/* Create a BroadcastReceiver for ACTION_FOUND */

	public final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
	public void onReceive( Context context, Intent intent ) 
		{
		String action = intent.getAction();
		// When discovery finds a device
		   if( BluetoothDevice.ACTION_FOUND.equals( action ) ) 
			 {
		          // Get the BluetoothDevice object from the Intent
		          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		          
		          devices.add(device);
		          
		          // The index is the device's position in devices, which joinTo expects. Positions
		          // stay valid only until the next scan or a connection clears the list.
		          if( listener != null ) listener.onDeviceFound( devices.size() - 1, device.getName() );
		          
		          } 
		   	}
		};
	
	//======================================================================================================
		
		/* Cleanup */
	public void terminate()
	{
		if( connection != null ) connection.cancel();
		connection = null;
		
		timer.cancel();
		timer.purge();
		timer = null;
		
		// terminate must follow init, because this unregisters the receiver init registered.
		// Unregistering a receiver that is not registered throws.
		context.unregisterReceiver( mReceiver );
		connectionType = BluetoothConnectionState.BLUETOOTH_NOT_CONNECTED;
		adapter = null;
	}
		
	//======================================================================================================
		
		/* Initializes the Adaptor */
	
	public void init(String appName, String appID, IScanListener listener, Context context, IBluetoothMessageListener messageListener )
	{
	  this.messageListener = messageListener;
	  this.listener = listener;
	  // Null on hardware without Bluetooth. isBluetoothEnabled, startScan and stopScan check for
	  // that.
	  adapter = BluetoothAdapter.getDefaultAdapter(); 
	  this.context = context;
	  // Throws unless appID is a UUID string. Host and client must use the same UUID for a join to
	  // find the service.
	  uuid = UUID.fromString(appID);
	  this.appName = appName;
	  // Register the BroadcastReceiver
	  IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	  
	  this.context.registerReceiver(mReceiver, filter); 
	  
	  // terminate let the timer go; a new one serves the scans after this init.
	  if( timer == null ) timer = new Timer();
	  
	  	devices.clear(); 
	}
	
	//======================================================================================================
	
		/* Returns true if we are able to use Bluetooth services */
	public boolean isBluetoothEnabled()
	{
		return ( adapter == null ? false : adapter.isEnabled() );
	}
	
	//======================================================================================================
	
		/* Enables Bluetooth */
		
	public void enableBluetooth( Activity act, int respCode )
	{
		if ( !isBluetoothEnabled() )
		{
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    act.startActivityForResult( enableBtIntent, respCode );
		}
	}
	
	//======================================================================================================
	
		/* Starts scanning; the scan is stopped automatically after 12 seconds */
		
	public void startScan( final Activity act )
	{
		if ( adapter != null )
		{
			// Restarting an active scan goes through stopScan, so the previous 12 s task is
			// dropped along with the old timer.
			if( discovering ) stopScan();
			devices.clear();
			discovering = true;
			adapter.startDiscovery();	
			this.act = act;
			
			// A timer stops the discovery on the UI thread once the delay has passed
			
			TimerTask t = new TimerTask() 
			{     		 		     
			     public void run() 
			     {
			    	   // The TimerTask runs on the timer's own thread, so stopScan is posted to
			    	   // the UI thread through the saved activity.
			    	   BTEAdapter.this.act.runOnUiThread( new Runnable()
			    	   	{
			    		   @Override
			    		   public void run()
			    		   {
			    			   stopScan();	    			   
			    		   }
			    	   });
			    	 };
			    	};
    	
			// 12000 ms, so a scan ends after 12 seconds unless it is stopped earlier.
			timer.schedule( t, 12000); 
		}
	}
	
	//======================================================================================================
	
	 //Stops Scaning
	
	public void stopScan()
	{
		discovering = false;
		if ( adapter != null ) 
			{
			adapter.cancelDiscovery();
			// Replacing the timer also discards any pending auto-stop task.
			restartTimer();
			}		
	}
	
	//======================================================================================================
	
		/* Returns true if is discovering */
		
	public boolean isDiscovering()
	{
		return discovering;
	}
	
	//======================================================================================================
	
		/* Exposes the device through Bluetooth */
	
	public void expose( Context context, int time )
	{
		stopScan();
		Intent i = new Intent( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE );
		i.putExtra( BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, time );
		context.startActivity( i );
	}
	
	//======================================================================================================
	
		/* Start acting as server and find a client */
		
	public void host( IHost listener )
	{
		hostListener = listener;
		stopScan();
		// Any current connection is closed before listening. connectionType then stays
		// LISTENING_AS_SERVER until a client is accepted.
		disconnect();
		connectionType = BluetoothConnectionState.BLUETOOTH_LISTENING_AS_SERVER;
			AcceptThread t = new AcceptThread( this, adapter, appName, this.uuid );
			t.start();
	}
	
	//======================================================================================================
	
		/* Start acting as client and connect to a host */
	
	public void joinTo( IClient listener, int index )
	{
		// An out-of-range index does nothing: the listener and the state are left unchanged.
		if ( index >= 0 && index < devices.size() )
		{
			clientListener = listener;
			BluetoothDevice device = devices.get( index );
			stopScan();
			this.disconnect();
			// If the connect fails, the state stays JOINING_AS_CLIENT and no callback reports the
			// failure.
			connectionType = BluetoothConnectionState.BLUETOOTH_JOINING_AS_CLIENT;
			ConnectThread t = new ConnectThread( this, device, adapter, this.uuid );
			t.start();
		}
	}
	
	//======================================================================================================
	
		/* Socket we had a connection with a client */
	
	@Override
	public void onClientJoined( BluetoothSocket mmSocket ) 
	{
		// Clearing devices invalidates the indices handed out by the last scan.
		devices.clear();
		connection = new ConnectedThread( mmSocket, this );
		connection.start();
		// Runs on the AcceptThread. connectionType is set after the listener returns, so
		// isServer() is still false inside the callback.
		if( hostListener != null ) hostListener.onClientJoined(mmSocket);
		connectionType = BluetoothConnectionState.BLUETOOTH_CONNECTED_AS_SERVER;
	}

	//======================================================================================================
	
		/* Socket we had a Joined To host */
	
	@Override
	public void onJoinedTo( BluetoothSocket mmSocket ) 
	{
		devices.clear();
		connection = new ConnectedThread( mmSocket, this );
		connection.start();
		// Runs on the ConnectThread. isClient() is still false inside this callback.
		if( clientListener != null )clientListener.onJoinedTo( mmSocket );
		connectionType = BluetoothConnectionState.BLUETOOTH_CONNECTED_AS_CLIENT;
	}
	
	//======================================================================================================
	
		/* Message received from ConnectedThread */
	
	@Override
	public void obtainMessage(int count, int offset, byte[] buffer)
	{
		// This reorders ConnectedThread's (count, offset, buffer) into onMessage(buffer, offset,
		// count). A 20-byte read gives onMessage(buffer, 0, 20).
		messageListener.onMessage( buffer, offset, count);
	}

	//======================================================================================================
	
		/* Send data through the currently established connection */
	
	public void sendMessage( byte[] data, int count )
	{
		if ( connection != null ) connection.write( data, 0, count );
	}
	
	//======================================================================================================
	
	public boolean isConnected()
	{
		return ( connection != null ? connection.isConnected() : false );
	}
	
	//======================================================================================================
	
	public boolean isServer()
	{
		return ( connectionType == BluetoothConnectionState.BLUETOOTH_CONNECTED_AS_SERVER ? true : false);
	}
	
	//======================================================================================================
	
	public boolean isClient()
	{
		return ( connectionType == BluetoothConnectionState.BLUETOOTH_CONNECTED_AS_CLIENT ? true : false);
	}
	
	//======================================================================================================
	
	public void disconnect()
	{
		if( connection != null)
		{
			connection.cancel();
			connection = null;
		}
		connectionType = BluetoothConnectionState.BLUETOOTH_NOT_CONNECTED;
	}
	
	//======================================================================================================
	
	private void restartTimer()
	{
		// A cancelled Timer rejects new schedules, so a fresh one is made each time.
		timer.cancel();
		timer.purge();
		timer = new Timer();
	}
	
	//======================================================================================================
	
	public int getConnectionState()
	{
		// Native code receives this number, so it depends on the declaration order in
		// BluetoothConnectionState.
		return connectionType.ordinal();
	}
}
