// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator 2.0.4 lacks:
// a connection that makes and sends messages (opened by Connector.open("sms://...")).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	/**
	 * A new message of the given type, addressed to the connection's address.
	 */
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
