/*
 * Decodes a stream of six-byte frames into NortavanSample objects and puts them on the blocking
 * output queue. write pushes each byte into a six-slot ring. Until a frame boundary is known,
 * hasValidChecksum tests every byte position; once a test passes, checksumOffset locks the
 * boundary and only every sixth byte is checked. A failed check at the locked boundary clears it,
 * and hunting starts again. setTimestamp begins a new period in which the first sample of each
 * message id carries the base time and repeats carry -1.
 */
package nortavan.protocol;

import app.device.ByteUtils;
import logging.Logger;

import android.util.SparseBooleanArray;

import java.util.concurrent.BlockingQueue;

public class NortavanFrameParser implements DataSink {
	
	private final BlockingQueue outQueue;
	private final int deviceId;
	
	public NortavanFrameParser(BlockingQueue outQueue, int deviceId) {
		this.outQueue = outQueue;
		this.deviceId = deviceId;
		if (outQueue == null) {
			throw new NullPointerException("outQueue should never be null");
		}
	}
	
	private final static int bufferSize = 6;
	private int[] ringBuffer = new int[bufferSize];
	private int writeIndex = 0;
	private int checksumOffset = -1; 
	private int spareCounter = 0;
	private long baseTime = -1;
	private SparseBooleanArray seenIds = new SparseBooleanArray();
	private int resyncCount = 0;
	
	private static int sumWindow(int[] window, int offset, int count) {
		int result = 0;
		for (int i = 0; i < count; i++) {
			result += window[wrapIndex(offset + i, window.length)];
		}
		return result;
	}

	private void resetState(boolean error) {
		if (error) {
			resyncCount++;
		}
		checksumOffset = -1;
		
		Logger.info("Clearing parser state");
		
	}
	
	private static int wrapIndex(int offset, int capacity) {
		return ((offset % capacity) + capacity) % capacity;
	}
	
	/**
	 * After a write, writeIndex modulo 6 is the oldest slot, so the frame reads 0xFF, type, id,
	 * data, checksum high, checksum low. The checksum is id plus data: for example, F0 and 20 sum
	 * to 0x110, which matches the bytes 01 10.
	 */
	private boolean hasValidChecksum() {
		// check if 6 bytes contain a valid checksum
		if (ringBuffer[writeIndex % bufferSize] != 0xFF) {
			return false;
		}
		
		int sum = sumWindow(ringBuffer, (writeIndex + 2) % bufferSize, 2);
		int checksum = (ringBuffer[(writeIndex + 4) % bufferSize] << 8) + ringBuffer[(writeIndex + 5) % bufferSize];
		
		return sum == checksum;
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) {
		int readIndex = offset;
		while (readIndex < offset + length) {
			int mainByte = ByteUtils.toUnsigned(buffer[readIndex++]);
			ringBuffer[(writeIndex++) % bufferSize] = mainByte;

			if (checksumOffset < 0 && hasValidChecksum()) {
				// On the byte where the boundary is found, the check below also matches, so that
				// frame is emitted at once.
				checksumOffset = writeIndex % bufferSize;
				Logger.debug("Found chksum, offset: %d, loc: %d", checksumOffset, writeIndex);
			}
			
			if (checksumOffset >= 0 && writeIndex % bufferSize == checksumOffset) {
				if (hasValidChecksum()) {
					int messageType = ringBuffer[(writeIndex + 1) % ringBuffer.length];
					int messageId = ringBuffer[(writeIndex + 2) % ringBuffer.length];
					int data = ringBuffer[(writeIndex + 3) % ringBuffer.length];
					NortavanSample point;
					// Only the first sample for each id since setTimestamp gets baseTime, which
					// stays -1 if setTimestamp was never called.
					if (seenIds.get(messageId)) {
						point = new NortavanSample(-1, messageType, messageId, data, deviceId);
					} else {
						point = new NortavanSample(baseTime, messageType, messageId, data, deviceId);
					}
					seenIds.put(messageId, true);
					try {
						outQueue.put(point);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						// Returning drops the rest of this buffer; the ring and the locked
						// boundary stay in place for the next write.
						return;
					}
				} else {
					Logger.info("Lost checksum, resetting chksum location (loc: %d)", writeIndex);
					resetState(true);
				}
			}
		}
	}
	
	@Override
	public void setTimestamp(long currentTime) {
		baseTime = currentTime;
		seenIds.clear();
	}
	
	public static class NortavanSample implements Timestamped {

		public final long timestamp;
		private final int messageType;
		private final int code;
		private final int rawValue;
		public final int deviceId;
		
		public NortavanSample(long timestamp, int type, int messageId, int data, int deviceId) {
			this.timestamp = timestamp;
			this.messageType = type;
			this.code = messageId;
			this.rawValue = data;
			this.deviceId = deviceId;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}
		
		/**
		 * Only id 0xF0 with type 0xAB is scaled, by 7.50061683 and then divided by 10, with
		 * truncation: raw 53 gives 39. All other values pass through unchanged.
		 */
		public int getValue() {
			if (code == 0xF0 && messageType == 0xAB) {
				return (int) (rawValue * 7.50061683 / 10);
			} else {
				return rawValue;
			}
		}

		/**
		 * The category is chosen by the message id alone, not by the type byte.
		 */
		public MessageType getType() {
			switch (code) {
			case 0xF0: return MessageType.Etco2;
			case 0xF1: return MessageType.RespirationRate; 
			case 0xF2: return MessageType.Co2Graph; 
			case 0xF3: return MessageType.CapnographyAlarm; 
			case 0xF8: return MessageType.SystemAlarm; 
			case 0xFA: return MessageType.LimitAlarm; 
			default: return MessageType.Unknown;
			}
		}

		public enum MessageType {
			Etco2, RespirationRate, Co2Graph, CapnographyAlarm, SystemAlarm, LimitAlarm, Unknown
		}

		public int getDeviceId() {
			return deviceId;
		}
	}


}
