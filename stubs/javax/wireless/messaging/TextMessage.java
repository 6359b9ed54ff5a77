// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator 2.0.4 lacks:
// a message carrying text.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String text);
}
