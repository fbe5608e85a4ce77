/*
 * Callbacks through which a port reports log text, each received message and disconnection.
 */
package Quaberel.Network;

public interface INetworkPort {
	public void writeLog( int id, String str );

	public void parseInput( int id, int numBytes, int[] message );

	public void portDisconnected( int id );
}
