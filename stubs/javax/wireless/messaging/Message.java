// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator 2.0.4 lacks:
// a message with its destination address.
package javax.wireless.messaging;

public interface Message {

	/**
	 * The address (e.g. "sms://+123") the message is sent to.
	 */
	String getAddress();
}
