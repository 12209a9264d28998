/*
 * Finds 5-byte frames in a byte stream, each ending in a sum checksum and starting with a high bit
 * set, and gathers them into groups of 25 that begin with a flagged frame. Until the parser is
 * locked, every byte is tested as a possible checksum. Once locked, only every fifth byte is
 * checked, and a mismatch or a frame without the high bit drops the lock. Full groups go onto the
 * blocking output queue with the timestamp last set before their flagged frame, or -1 if none was
 * set.
 */
package nortavan.protocol;

import app.device.ByteUtils;
import logging.Logger;

import java.util.concurrent.BlockingQueue;

public class FrameSyncParser implements DataSink {
	private static class FrameOverflowException extends Exception {
		private static final long serialVersionUID = 635907526716423508L;

		public FrameOverflowException(String message) {
			super(message);
		}
	}

	private static class InvalidFrameException extends Exception {
		private static final long serialVersionUID = 4448937605140821125L;

		public InvalidFrameException(String message) {
			super(message);
		}
	}

	private static class Frame {
		private int[] bytes = null;

		public Frame(int[] bytes) throws InvalidFrameException {
			if (bytes.length != 5) {
				throw new InvalidFrameException("Invalid length of frame");
			}
			if ((bytes[0] & 0x80) == 0) {
				throw new InvalidFrameException("Always-on bit in Byte 1 not set");
			}
			this.bytes = bytes;
		}

		public boolean isFlagSet() {
			return (bytes[0]&0x01) > 0;
		}
	}
	
	public static class FrameGroup implements Timestamped {
		private final long timestamp;
		private final Frame[] frames;
		private int frameCount = 0;
		private final int sourceId;

		public FrameGroup(long timestamp, int sourceId) {
			this.timestamp = timestamp;
			this.frames = new Frame[25];
			this.sourceId = sourceId;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		public void addFrame(Frame frame) throws FrameOverflowException {
			if (frame == null) {
				throw new FrameOverflowException("Frame is null");
			}
			if (frameCount >= frames.length) {
				throw new FrameOverflowException("Packet exceeded frame count");
			}
			frames[frameCount++] = frame;
		}

		public int getPulseRate() {
			// Frame 0's value is shifted seven bits above frame 1's value; for example, 1 and 10
			// give 128 + 10 = 138.
			return (frames[0].bytes[3] << 7) + frames[1].bytes[3];
		}

		public int getSpo2() {
			return frames[2].bytes[3];
		}

		public int getSourceId() { return sourceId;}

		public boolean isFull() {
			return frameCount == 25;
		}

		public boolean isValid() {
			if (!frames[0].isFlagSet()) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Holds the last five bytes. pos counts every byte written, and pos % 5 is the slot of the
	 * newest byte.
	 */
	private int[] ring = new int[5];
	private int pos = 0;
	/**
	 * Ring slot of the checksum byte, or -1 while the parser is searching for sync.
	 */
	private int checksumPos = -1;
	private final BlockingQueue output;
	private FrameGroup group = null;
	private int groupsEmitted = 0;
	private long pendingTimestamp = -1;
	private int resyncs = 0;
	private final int sourceId;

	public FrameSyncParser(BlockingQueue outputQueue, int sourceId) {
		output = outputQueue;
		this.sourceId = sourceId;
		if (output == null) {
			throw new NullPointerException("outQueue should never be null");
		}
	}
	
	private void resetState(boolean resync) {
		if (resync) {
			resyncs++;
		}
		// Only the sync lock is cleared here; a partly filled group survives.
		checksumPos = -1;
		Logger.warn("Clearing parser state");
	}
	
	private static int mod(int x, int d) {
		// Returns a non-negative remainder: mod(-3, 5) is 2, where -3 % 5 alone is -3.
		return (x % d + d) % d;
	}

	// The last byte of a frame is the sum of the four bytes before it, modulo 256
	private boolean checksumMatches() {
		int sum = 0;
		for (int i = 0; i < ring.length-1; ++i) {
			// Reads the four slots before the newest one, oldest first.
			sum += ring[mod(pos-(ring.length-1)+i, ring.length)];
		}
		sum %= 0x100;
		if (sum == ring[pos % ring.length]) {
			return true;
		}
		return false;
	}

	@Override
	public void write(byte[] buf, int offset, int length) {
		for (int i = 0; i < length; ++i) {
			int val = ByteUtils.toUnsignedInt(buf[offset+i]);
			ring[pos % ring.length] = val;
			if (checksumPos < 0) {
				if (checksumMatches()) {
					checksumPos = pos % ring.length;
					Logger.debug("Found chksum, offset: %d",
							checksumPos);
				} else {
					// Counted once for each byte that fails while the parser is unsynced.
					resyncs++;
				}
			}

			if (checksumPos > -1 && pos % ring.length == checksumPos) {
				if (checksumMatches()) {
					// Slot of the oldest frame byte. With pos 7 it is 3, so the frame reads slots
					// 3, 4, 0, 1, 2.
					int framePos = mod(pos-ring.length+1, ring.length);
					int[] frameBytes = new int[ring.length];
					for (int j = 0; j < ring.length; ++j) {
						frameBytes[j] = ring[(framePos+j) % ring.length];
					}
					Frame frame;
					try {
						frame = new Frame(frameBytes);
					} catch (InvalidFrameException e) {
						resetState(true);
						e.printStackTrace();
						// Advanced here because continue skips the increment at the end of the
						// loop.
						++pos;
						continue;
					}
					if (frame.isFlagSet()) {
						// A flagged frame starts a new group, dropping any partial one, and takes
						// the pending timestamp.
						group = new FrameGroup(pendingTimestamp, sourceId);
						pendingTimestamp = -1;
					}
					// Frames that arrive before the first flagged one are discarded.
					if (group != null) {
						try {
							group.addFrame(frame);
						} catch (FrameOverflowException e) {
							resetState(true);
						}
					}
					if (group != null && group.isFull() && group.isValid()) {
						try {
							// Blocks while the queue is full.
							output.put(group);
							groupsEmitted++;
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
						// The group is cleared even if put was interrupted.
						group = null;
					}
				} else {
					Logger.warn("Lost checksum, resetting chksum location");
					resetState(true);
				}
			}
			++pos;
		}
	}

	@Override
	public void setTimestamp(long timestamp) {
		pendingTimestamp = timestamp;
    }
}
