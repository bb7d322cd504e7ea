/* Stand-in for the phone network: MicroEmulator's Connector hands sms:// URLs to this class.
 * It prints each message it is given to send instead of sending it. */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection
	implements ClosedConnection, MessageConnection
{
	private String number, port;

	public javax.microedition.io.Connection open(String url) throws IOException
	{
		int colon = url.lastIndexOf(':');
		number = url.substring("sms://".length(), colon);
		port = url.substring(colon + 1);
		return this;
	}

	/**
	 * The type argument is ignored and a binary message always comes back, unlike the Wireless
	 * Messaging API, where a text type gives a TextMessage.
	 */
	public Message newMessage(String type)
	{
		return new BinaryMessage()
		{
			private byte[] data;

			public byte[] getPayloadData()
			{
				return data;
			}

			public void setPayloadData(byte[] data)
			{
				this.data = data;
			}
		};
	}

	public void send(Message message) throws IOException
	{
		if (number.length() == 0) throw new IOException("No number to send to");
		StringBuffer hex = new StringBuffer();
		byte[] data = ((BinaryMessage) message).getPayloadData();
		for (int i = 0; i < data.length; ++i) {
			hex.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
		}
		System.out.println("SMS to " + number + " port " + port + ": " + hex);
	}

	public void close()
	{
	}
}
