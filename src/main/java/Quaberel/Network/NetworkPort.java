/*
 * Splits an incoming byte stream into messages ended by divider bytes, and writes raw or framed
 * data back. A subclass opens the streams, sets connected and starts a Reader thread, which
 * collects bytes in tempBytes and hands each finished message to contact.parseInput. Setting end
 * stops the reader, and a read error makes it disconnect and report to contact. connect and
 * disconnect here only return false.
 */
package Quaberel.Network;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class NetworkPort {

	/**
	 * Most non-divider bytes kept for one incoming message before it is dropped.
	 */
	public static final int BUFFER_LENGTH = 2048;

	protected boolean connected = false;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected Thread reader;
	/**
	 * Volatile so the reader thread sees the value disconnect sets from another thread.
	 */
	protected volatile boolean end = false;

	protected INetworkPort contact;
	protected int id;
	protected int[] divider;

	protected ArrayList<Integer> tempBytes;
	int numTempBytes = 0;
	int numTotBytes = 0;

	public NetworkPort() {
		tempBytes = new ArrayList<Integer>();
	}

	protected class Reader implements Runnable {
		InputStream in;

		public Reader( InputStream in ) {
			this.in = in;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int len = -1;
			// Stays true from an oversize cut until the next divider ends that message.
			boolean discarding = false;
			try {
				while ( end != true ) {
					// read waits at most the socket's timeout, so the loop checks end between
					// chunks and can stop once disconnect sets it; -1 means the peer has closed.
					try {
						len = in.read( buffer );
					} catch ( SocketTimeoutException timeout ) {
						continue;
					}
					if ( len < 0 )
						throw new EOFException( "connection closed by the peer" );
					if ( len > 0 ) {
						for ( int i = 0; i < len; i++ ) {
							// Bytes are signed, so for example -56 becomes 200 to compare with
							// 0..255 dividers.
							int temp = buffer[i];
							if ( temp < 0 )
								temp += 256;
							boolean isDiv = isDivider( temp );
							if ( !isDiv ) {
								if ( discarding )
									continue;
								if ( numTempBytes >= BUFFER_LENGTH ) {
									// a message longer than BUFFER_LENGTH is dropped up to the next divider
									tempBytes.clear();
									numTempBytes = 0;
									discarding = true;
									contact.writeLog( id, "incoming message exceeds " + BUFFER_LENGTH + " bytes and has been discarded" );
									continue;
								}
							}
							if ( !discarding ) {
								// The divider is stored too, so a delivered message ends with its
								// divider, and a divider right after another gives a one-byte
								// message.
								tempBytes.add( temp );
								numTempBytes++;
							}
							// a divider byte closes the message collected so far
							if ( isDiv ) {
								if ( !discarding && numTempBytes > 0 ) {
									int[] appo = new int[numTempBytes];
									for ( int idx = 0; idx < numTempBytes; idx++ )
										appo[idx] = tempBytes.get( idx );
									contact.parseInput( id, numTempBytes, appo );
								}
								tempBytes.clear();
								numTempBytes = 0;
								discarding = false;
							}
						}
					}
				}
			} catch ( IOException e ) {
				// Reached on EOF or any read failure; the port is closed before contact is told.
				disconnect();
				contact.portDisconnected( id );
				contact.writeLog( id, "connection has been interrupted" );
			}
		}
	}

	public boolean connect( String ipAddr, int port ) {
		return false;
	}

	public boolean disconnect() {
		return false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean write( String message ) {
		boolean success = false;
		if ( this.isConnected() ) {
			try {
				outputStream.write( message.getBytes() );
				success = true;
			} catch ( IOException e ) {
				disconnect();
			}
		} else
			contact.writeLog( id, "No port is connected." );

		return success;
	}

	protected boolean isDivider( int temp ) {
		for ( int i = 0; i < divider.length; i++ ) {
			if ( temp == divider[i] )
				return true;
		}
		return false;
	}

	public boolean write( int numBytes, int[] message ) {
		// Rejects the whole message if any of its first numBytes values is a divider, since the
		// peer would split it there.
		boolean success = true;
		for ( int i = 0; i < numBytes; i++ ) {
			if ( isDivider( message[i] ) ) {
				success = false;
				break;
			}
		}
		if ( success && this.isConnected() ) {
			try {
				for ( int i = 0; i < numBytes; i++ ) {
					outputStream.write( this.changeToByte( message[i] ) );
				}
				// Closes the frame with the first divider, for example {1,2} with divider {255}
				// goes out as 1,2,255.
				outputStream.write( this.changeToByte( divider[0] ) );
			} catch ( IOException e ) {
				success = false;
				disconnect();
			}
		} else if ( !success )
			contact.writeLog( id, "The message contains the divider." );
		else
			contact.writeLog( id, "No port is connected." );

		return success;
	}

	protected byte changeToByte( int num ) {
		// Clamps before the narrowing cast, for example 300 goes out as 255 and -5 as 0, while 200
		// becomes byte -56, the same bit pattern.
		int temp = num;
		if ( temp > 255 )
			temp = 255;
		if ( temp < 0 )
			temp = 0;

		byte number = (byte) temp;
		return number;
	}

}
