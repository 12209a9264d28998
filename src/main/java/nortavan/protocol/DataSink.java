/*
 * Parser input: write passes raw bytes, and setTimestamp gives a time for the next output.
 */
package nortavan.protocol;

public interface DataSink {
	void write(byte[] buf, int offset, int length);
	void setTimestamp(long timestamp);
}
