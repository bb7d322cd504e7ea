/* Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members the composer calls. */
package javax.wireless.messaging;

public interface BinaryMessage extends Message
{
	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}
