// Stand-in for a JSR-120 "sms" protocol handler, which MicroEmulator 2.0.4 lacks. Its Connector
// opens "sms://..." URLs through org.microemu.cldc.<scheme>.Connection. Sending a text message
// prints it to stdout and appends one line "address<TAB>text" (UTF-8) to the file named by the
// system property "sms.file", when that is set. An address with no number is refused, as a phone does.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String url) throws IOException {
		if (!url.matches("sms://\\+?\\d.*")) throw new IllegalArgumentException("Invalid address: " + url);
		this.address = url;
		return this;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("Unsupported message type: " + type);
		return new Text(address);
	}

	public void send(Message msg) throws IOException {
		if (address == null) throw new IOException("Connection closed");
		String text = ((TextMessage) msg).getPayloadText();
		String line = msg.getAddress() + "\t" + text;
		System.out.println("SMS " + line);
		String file = System.getProperty("sms.file");
		if (file != null) {
			Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				out.write(line + "\n");
			} finally {
				out.close();
			}
		}
	}

	public void close() {
		this.address = null;
	}

	/**
	 * A text message addressed to the connection's address.
	 */
	private static final class Text implements TextMessage {

		private final String address;
		private String text;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
