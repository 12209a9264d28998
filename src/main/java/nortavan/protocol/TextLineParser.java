/*
 * Splits an ASCII byte stream into newline-terminated lines and turns each line into a Sample put
 * on the blocking output queue. Text after the last newline waits in lineBuffer for the next
 * write. The timestamp set before a line goes to that line's Sample and is then cleared to -1.
 */
package nortavan.protocol;

import logging.Logger;

import android.text.TextUtils;

import java.util.concurrent.BlockingQueue;

public class TextLineParser implements DataSink {
	private final StringBuilder lineBuffer;
	private final BlockingQueue output;
	private final int sourceId;
	private long pendingTimestamp = -1;
	private int count = 0;
	private int flags = 0;

	public static class Sample implements Timestamped {
		private final long timestamp;
		private final int sourceId;
		public final long elapsedMicros;
		public final double co2;
		public final double temperature;
		public final int power;
        public final int spo2;
        public final int pulse;

		public Sample(long timestamp, long elapsedMicros, double co2, double temperature, int power, int spo2, int pulse, int sourceId) {
			this.timestamp = timestamp;
			this.elapsedMicros = elapsedMicros;
			this.co2 = co2;
			this.temperature = temperature;
			this.power = power;
            this.spo2 = spo2;
            this.pulse = pulse;
			this.sourceId = sourceId;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		public int getSourceId() { return sourceId;}
	}

	public TextLineParser(BlockingQueue outputQueue, int sourceId) {
		output = outputQueue;
		this.sourceId = sourceId;
		lineBuffer = new StringBuilder();
		if (output == null) {
			throw new NullPointerException("outQueue should never be null");
		}
	}
	
	private Sample parseLine(String line) {
		String[] split = TextUtils.split(line, ";");
		// Each value stays -1 unless its field parses, so an empty line still yields a Sample of
		// -1s.
		long elapsed = -1;
		double co2 = -1;
		double temp = -1;
		int power = -1;
	    int spo2 = -1;
        int pulse = -1;
		// For example, '00:01:05; CO2: 4.5 %; Temp: 36.6 C' gives elapsed 65,000,000, co2 4.5 and
		// temp 36.6.
		for (int i = 0; i < split.length; ++i) {
			String part = split[i];
			if (i == 0) {
				// Expecting a [hh, mm, ss] format
				String[] timeSplit = TextUtils.split(part, ":");
				// A malformed time only leaves elapsed at -1; the rest of the line is still read.
				if (timeSplit.length != 3) {
					continue;
				}
				
				try {
					int hours = Integer.valueOf(timeSplit[0]);
					int minutes = Integer.valueOf(timeSplit[1]);
					int seconds = Integer.valueOf(timeSplit[2]);
					// The long factor applies after the int seconds sum, so 01:00:00 gives
					// 3,600,000,000 without overflow.
					elapsed = (hours * 3600 + minutes * 60 + seconds) * 1000000L; // Microseconds
				} catch (NumberFormatException e) {
					continue;
				}
			} else {
				String[] segSplit = TextUtils.split(part, ":");
				if (segSplit.length != 2) {
					continue;
				}
				String label = segSplit[0].trim();
				String value = segSplit[1].trim();
				String[] valueSplit = TextUtils.split(value, " ");
				// The value must be a number and a unit separated by exactly one space; a bare
				// number is skipped.
				if (valueSplit.length != 2) {
					continue;
				}
				double numeric;
				try {
					numeric = Double.valueOf(valueSplit[0]);				
				} catch (NumberFormatException e) {
					continue;
				}
				if ("CO2".equals(label)) {
					co2 = numeric;
				} else if ("Power".equals(label)) {
                    // Power, SpO2 and Pulse are truncated toward zero, so 97.9 becomes 97.
                    power = (int) numeric;
                } else if ("Temp".equals(label)) {
                    temp = numeric;
                } else if ("SpO2".equals(label)) {
                    spo2 = (int) numeric;
                } else if ("Pulse".equals(label)) {
                    pulse = (int) numeric;
                } else {
					continue;
				}
			}
		}
		Sample parsed = new Sample(pendingTimestamp, elapsed, co2, temp, power, spo2, pulse, sourceId);
		pendingTimestamp = -1;
		return parsed;
	}

	@Override
	public void write(byte[] buf, int offset, int length) {
		lineBuffer.append(new String(buf, offset, length, kotlin.text.Charsets.US_ASCII));
		int lineEndIndex;
		while ((lineEndIndex = lineBuffer.indexOf("\n")) > -1) {
			// The trim removes the newline and any carriage return or surrounding spaces.
			String parsedLine = lineBuffer.substring(0, lineEndIndex + 1).trim();
			Sample sample = parseLine(parsedLine);
			try {
                output.put(sample);
            } catch (InterruptedException e) {
                Logger.debug("interrupted");
                Thread.currentThread().interrupt();
                // Restores the timestamp. The line stays in lineBuffer because the delete is
                // skipped, so a later write parses it again.
                pendingTimestamp = sample.getTimestamp();
                break;
			}
			lineBuffer.delete(0, lineEndIndex + 1);
		}
	}

    @Override
    public void setTimestamp(long timestamp) {
        pendingTimestamp = timestamp;
    }
}
