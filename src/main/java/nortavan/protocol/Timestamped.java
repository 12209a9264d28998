/*
 * Lets queued parser outputs, such as frame groups and samples, report a timestamp.
 */
package nortavan.protocol;

public interface Timestamped {
	public long getTimestamp();
}
