package nortavan.protocol;

/**
 * Samples from a ResMed AirSense CPAP device on a serial port. Only readings carry signal values;
 * other packets from the device are ResmedBase only.
 */
public final class ResmedPacket {
	private ResmedPacket() {
	}

	public static class ResmedBase extends AbstractSample {
		public ResmedBase(long timestamp, int deviceId) {
			super(timestamp, deviceId);
		}
	}

	/** One reading: flow and leak in L/min, mask pressure in cmH2O. */
	public static class ResmedAirSensePacket extends ResmedBase {
		public final double flow;
		public final double leak;
		public final double maskPressure;

		public ResmedAirSensePacket(long timestamp, int deviceId, double flow, double leak, double maskPressure) {
			super(timestamp, deviceId);
			this.flow = flow;
			this.leak = leak;
			this.maskPressure = maskPressure;
		}
	}
}
