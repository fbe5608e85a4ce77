/*
 * TCP port built on the shared framing: the constructors set id, contact and dividers, connect
 * opens a socket and starts the inherited Reader on it, and disconnect stops that thread before
 * closing the streams and socket.
 */
package Quaberel.Network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SockPort extends NetworkPort {

	private Socket socket;
	private String ipAddr = "127.0.0.1";
	private int ipPort = 23;

	public SockPort( int id, INetworkPort contact, int[] divider ) {
		this.contact = contact;
		// Copies and clamps the dividers, for example {300,-1} becomes {255,0}, leaving the
		// caller's array unchanged.
		this.divider = new int[divider.length];
		System.arraycopy( divider, 0, this.divider, 0, divider.length );
		for ( int i = 0; i < this.divider.length; i++ ) {
			if ( this.divider[i] > 255 )
				this.divider[i] = 255;
			if ( this.divider[i] < 0 )
				this.divider[i] = 0;
		}
		this.id = id;
	}

	public SockPort( int id, INetworkPort contact ) {
		// With no dividers given, messages are framed by the single byte 255.
		this( id, contact, new int[] { 255 } );
	}

	public SockPort( INetworkPort contact ) {
		this( 0, contact );
	}

	public boolean connect( String ipAddr ) {
		return this.connect( ipAddr, 23 );
	}

	public boolean connect( String ipAddr, int port ) {
		boolean conn = false;
		this.ipAddr = ipAddr;
		this.ipPort = port;

		try {
			// Accepts ports 1 to 65534; any other port or a null address ends in the catch and is
			// logged.
			if ( ipAddr != null && ( port > 0 ) && ( port < 65535 ) ) {
				if ( connected )
					disconnect();
				socket = new Socket( ipAddr, port );
				// The reader wakes at least this often to see whether disconnect has ended it.
				socket.setSoTimeout( 100 );
				inputStream = new DataInputStream( socket.getInputStream() );
				outputStream = new DataOutputStream( socket.getOutputStream() );
				reader = new Thread( new Reader( inputStream ) );
				// Cleared before the reader starts, since a true left by an earlier disconnect
				// would end its loop at once.
				end = false;
				connected = true;
				contact.writeLog( id, "connection on " + ipAddr + ":" + port + " established" );
				reader.start();
				conn = true;
			} else {
				throw new Exception( "Errore nei parametri" );
			}
		} catch ( Exception exception ) {
			contact.writeLog( id, exception.getMessage() );
			return false;
		}

		return conn;
	}

	public boolean disconnect() {
		boolean disconn = true;
		// Set first so the reader exits within one socket timeout and the join below can return.
		end = true;
		try {
			// the reader thread itself calls disconnect on a read error
			if ( reader != null && Thread.currentThread() != reader )
				reader.join();
		} catch ( InterruptedException e1 ) {
			e1.printStackTrace();
			disconn = false;
		}
		try {
			if ( outputStream != null )
				outputStream.close();
			if ( inputStream != null )
				inputStream.close();
			if ( socket != null )
				socket.close();
		} catch ( IOException e ) {
			e.printStackTrace();
			disconn = false;
		}
		// Cleared even when a step failed; the return value is false if the join was interrupted
		// or a close threw.
		connected = false;
		contact.portDisconnected( id );
		contact.writeLog( id, "connection disconnected" );
		return disconn;
	}

}
