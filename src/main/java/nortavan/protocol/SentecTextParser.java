/*
 * Turns a tab-separated text stream from a Sentec monitor into SentecSample objects on the
 * blocking output queue. write collects decoded text and hands each complete newline-terminated
 * line to parseLine. A line becomes a sample when its first column is a date and time and it has
 * at least five columns. Banner, sensor and header lines yield nothing; instead they update the
 * temperature and CO2 unit kept across lines. setTimestamp supplies a base time that is attached
 * to the next sample only.
 */
package nortavan.protocol;

import android.text.TextUtils;

import logging.Logger;
import kotlin.text.Charsets;

import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SentecTextParser implements DataSink {
	
	private final BlockingQueue outQueue;
	private final int deviceId;
	private long baseTime = -1;
	private int pendingCount = 0;
	private final StringBuilder lineBuffer;
	/**
	 * Temperature and unit carry over from the last Sensor and Date&Time lines. Until those lines
	 * are seen, samples carry a temperature of -1, and the empty unit gives a CO2 of 0.
	 */
	private double temperature = -1;
	private String unit = "";
	
	
	public SentecTextParser(BlockingQueue outQueue, int deviceId) {
		this.outQueue = outQueue;
		this.deviceId = deviceId;
		this.lineBuffer = new StringBuilder();
		if (outQueue == null) {
			throw new NullPointerException("outQueue should never be null");
		}
	}	
	
	private int statusCode = 0;
	
	private static final Pattern co2Pattern = Pattern.compile("PCO2\\[([mHgkPa]{3,4})\\]\\S+");
	
	
	
	private SentecSample parseLine(String line) {
			long timestamp = -1;
			int index = 0;
			double co2 = 0;
			int status = 0;
			int spo2 = 0;
			int pulse = 0;
			
			String[] splitLine;
			splitLine = TextUtils.split(line.trim(), "\t");
			if (splitLine.length > 0) {
				final String date = splitLine[0];
				String[] splitDate = TextUtils.split(date, " ");
				if (splitDate.length == 2) {
					String[] splitDateBase = TextUtils.split(splitDate[0], "-");
					String[] splitDateTime = TextUtils.split(splitDate[1], ":");
					if (splitDateBase.length == 3 && splitDateTime.length == 3) {
						try {
							int year = Integer.valueOf(splitDateBase[0]);
							int month = Integer.valueOf(splitDateBase[1]);
							int day = Integer.valueOf(splitDateBase[2]);
							int hours = Integer.valueOf(splitDateTime[0]);
							int minutes = Integer.valueOf(splitDateTime[1]);
							int seconds = Integer.valueOf(splitDateTime[2]);
							Calendar c = Calendar.getInstance(); 
							c.clear();
							c.set(year, month - 1, day, hours, minutes, seconds);
							// Calendar uses the default time zone. Milliseconds times 1000 gives
							// microseconds, so one whole second adds 1,000,000.
							timestamp = c.getTimeInMillis() * 1000;
						} catch (NumberFormatException e) {
							// parsing error, this is not a nortavan sample
							timestamp = -1;
						}
					}
				}					
			}

			if (timestamp == -1 || splitLine.length < 5) {
				if ("***SENTEC DIGITAL MONITOR ON-LINE DATA***".equals(line) ||
						line.startsWith("Monitor")) {
					// ok, ignore some lines
				} else if (line.startsWith("Sensor")) {
					// sensor line: temperature is taken from the fourth column
					if (splitLine.length >= 4) {
						String t = splitLine[3];
						if (t.startsWith("T[")) {
							// For example, a column T[C]41.5 splits into T[C and 41.5, which gives
							// 41.5.
							String[] splitTemp = TextUtils.split(t, "]");
							if (splitTemp.length == 2) {
								try {
									temperature = Double.valueOf(splitTemp[1]);
								} catch (NumberFormatException e) {
								}
							}
						}
					}
				} else if (line.startsWith("Date&Time")) {
					// header line: the CO2 unit is taken from the third column
					if (splitLine.length >= 3) {
						String q = splitLine[2];
						// The pattern captures the 3 or 4 bracketed letters after PCO2, such as
						// kPa or mmHg. It also needs at least one non-space character after the
						// closing bracket.
						Matcher matcher = co2Pattern.matcher(q);
						if (matcher.matches()) {
							unit = matcher.group(1);
						}
					}
				} else {
					Logger.warn("Unsupported Sentec protocol line:");
					Logger.warn(line);
				}
								
				return null;
			}
				
			// Splitting again after removing ?, + and - leaves bare numbers in the value columns.
			// The date column changes too, but it is not read again.
			splitLine = TextUtils.split(line.trim().replace("?", "").replace("+", "").replace("-", ""), "\t");
			
			// Each column falls back to 0 if it does not parse as a number.
			try {
				index = Integer.valueOf(splitLine[1]);
			} catch (NumberFormatException e) {
				// oops, better use default value
			}
			
			try {
				co2 = Double.valueOf(splitLine[2]);
			} catch (NumberFormatException e) {
				// oops, better use default value
			}
			
			try {
				double tmp = 0;
				// kPa values are converted to mmHg, so 5.3 gives about 39.75. Any unit other than
				// kPa or mmHg yields 0.
				if ("kPa".equals(unit)) {
					tmp = co2 * 7.50061683;
				} else if ("mmHg".equals(unit)) {
					tmp = co2;
				}
				co2 = tmp;
			} catch (NumberFormatException e) {
				// oops, better use default value
			}
			
			try {
				int tmp = status;
				tmp = Integer.valueOf(splitLine[3]);
				status = tmp;
				spo2 = tmp;
			} catch (NumberFormatException e) {
				// oops, better use default value
			}
			
			try {
				int tmp = status;
				tmp = Integer.valueOf(splitLine[4]);
				status = tmp;
				pulse = tmp;
			} catch (NumberFormatException e) {
				// oops, better use default value
			}
			
			// The first sample after setTimestamp carries that base time; later samples get -1
			// until it is set again.
			SentecSample result = new SentecSample(baseTime, timestamp, index, co2, status, temperature, deviceId, spo2, pulse);
			
			baseTime = -1;
			return result;
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) {
		String protocol = new String(buffer, offset, length, Charsets.UTF_8);
		lineBuffer.append(protocol);
		int eol;
		// A line is parsed only once it ends with a newline; a partial tail stays in lineBuffer
		// for the next write.
		while ((eol = lineBuffer.indexOf("\n")) > -1) {
			String line = lineBuffer.substring(0, eol + 1).trim();
			SentecSample s = parseLine(line);
			if (s != null) {
				try {
					outQueue.put(s);
				} catch (InterruptedException e) {
					Logger.debug("interrupted");
					Thread.currentThread().interrupt();
					// On interrupt the line is not deleted, so the next write parses it again.
					// Restoring baseTime gives that second parse the same base time.
					baseTime = s.getTimestamp();
					return;
				}
			}
			lineBuffer.delete(0, eol + 1);
		}
		
	}

	@Override
	public void setTimestamp(long currentTime) {
		baseTime = currentTime;
	}
	
	public static class SentecSample implements Timestamped {

		private final long baseTimestamp;
		public final long timestamp;
		/** sample index */
		public final int index;
		/** co2 value in mmHg */
		public final double co2;
		public final int status;
		public final double temperature;
		public final int deviceId;
		/** SpO2 in % and pulse rate in bpm: the fourth and fifth columns. */
		public final int spo2;
		public final int pulse;

		public SentecSample(long baseTimestamp, long timestamp, int index, double co2, int status, double temperature, int deviceId, int spo2, int pulse) {
			this.baseTimestamp = baseTimestamp;
			this.timestamp = timestamp;
			this.index = index;
			this.co2 = co2;
			this.status = status;
			this.temperature = temperature;
			this.deviceId = deviceId;
			this.spo2 = spo2;
			this.pulse = pulse;
		}

		/**
		 * Returns the base time passed in, not the device time held in the timestamp field.
		 * Samples other than the first after setTimestamp therefore report -1.
		 */
		@Override
		public long getTimestamp() {
			return baseTimestamp;
		}
		
		public int getDeviceId() {
			return deviceId;
		}
	}
}
