package nortavan.protocol;

/**
 * Samples from a ResMed S9 CPAP device on a serial port. Only readings carry signal values; other
 * packets from the device are ResmedS9Base only.
 */
public final class ResmedS9Packet {
	private ResmedS9Packet() {
	}

	public static class ResmedS9Base extends AbstractSample {
		public ResmedS9Base(long timestamp, int deviceId) {
			super(timestamp, deviceId);
		}
	}

	/** One reading: flow and leak in l/s, mask pressure in cmH2O, and the snore index. */
	public static class ResmedS9Reading extends ResmedS9Base {
		public final double flow;
		public final double leak;
		public final double maskPressure;
		public final double snore;

		public ResmedS9Reading(long timestamp, int deviceId, double flow, double leak, double maskPressure, double snore) {
			super(timestamp, deviceId);
			this.flow = flow;
			this.leak = leak;
			this.maskPressure = maskPressure;
			this.snore = snore;
		}
	}
}
