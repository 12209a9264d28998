/*
 * Immutable base for samples that carry a timestamp and a device id; getTimestamp meets the
 * Timestamped contract from the stored value.
 */
package nortavan.protocol;

public abstract class AbstractSample implements Timestamped {

	private final long timestamp;
	private final int deviceId;
	
	public AbstractSample(long timestamp, int deviceId) {
		this.timestamp = timestamp;
		this.deviceId = deviceId;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	
}
