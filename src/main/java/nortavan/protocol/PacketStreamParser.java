/*
 * Reassembles device packets from a byte stream. A 6-byte header is read into a small ring and its
 * checksum and size are checked, then the payload is collected, possibly across several feed
 * calls. A complete payload whose checksum matches is decoded by DevicePacket.parse and put on the
 * blocking output queue, and per-type counts are kept. A bad header slides the window by one byte.
 * A bad size, payload checksum or decode resets all packet state and counts a resync.
 */
package nortavan.protocol;

import app.device.ByteUtils;
import device.packet.DevicePacket;
import logging.Logger;

import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class PacketStreamParser {
	private final BlockingQueue output;
	private final SparseIntArray packetCounts = new SparseIntArray();
	private final SparseIntArray lostCounts = new SparseIntArray();
	/**
	 * The last six bytes seen: header checksum, payload checksum low and high, type, then size low
	 * and high.
	 */
	private final int[] headerBuffer = new int[6];
	/**
	 * Grows with every header byte; its value modulo 6 is the next slot to write.
	 */
	private int ringIndex = 0;
	private int headerFill = 0;
	/**
	 * payload is null and payloadPos is -1 while a header is being read.
	 */
	private int payloadPos = -1;
	private byte[] payload = null;
	private int checksumByte = 0;
	private int payloadChecksum = 0;
	private int payloadSize = 0;
	private int packetType = -1;
	private int packetsRead = 0;
	private int resyncs = 0;

    // Maximum payload length per packet type
    private static final SparseIntArray maxPayloadLengths = new SparseIntArray();
    static {
    	// Keys are packet type bytes; types missing from this table get a limit of 1024 at the
    	// size check.
    	maxPayloadLengths.put(90, 69);
    	maxPayloadLengths.put(165, 8);
		maxPayloadLengths.put(255, 512);
		maxPayloadLengths.put(254, 512);
		maxPayloadLengths.put(253, 2);
		maxPayloadLengths.put(252, 2);
		maxPayloadLengths.put(251, 10);
		maxPayloadLengths.put(250, 513);
		maxPayloadLengths.put(249, 1024);
		maxPayloadLengths.put(248, 200);
		maxPayloadLengths.put(247, 37);
		maxPayloadLengths.put(246, 66817);
		maxPayloadLengths.put(245, 1281);
		maxPayloadLengths.put(244, 3);
		maxPayloadLengths.put(243, 50);
		maxPayloadLengths.put(242, 512);
		maxPayloadLengths.put(241, 6);
		maxPayloadLengths.put(240, 32);
		maxPayloadLengths.put(239, 32);
		maxPayloadLengths.put(238, 264);
		maxPayloadLengths.put(237, 512);
    }

    public static class ChannelCount {
    	public ChannelCount(int packetType, int count) {
    		this.packetType = packetType;
    		this.count = count;
    	}

    	public int packetType;
        public int count;
    }

    public PacketStreamParser(BlockingQueue outQueue, String outputName) {
    	this.output = outQueue;
    	// Only the counts are compared, not which types appear in each.
    	if (maxPayloadLengths.size() != DevicePacket.packetTypeCodes.length) {
    		throw new RuntimeException("Some channels exist without having a designated max length");
    	}
	}

    private void resetState(boolean resync) {
    	if (resync) {
    		resyncs++;
    	}
    	payloadSize = 0;
    	payloadChecksum = 0;
    	checksumByte = 0;
    	packetType = -1;
		payload = null;
		payloadPos = -1;
		headerFill = 0;
    }
    
    public ChannelCount[] getPacketCounts() {
    	// A snapshot of decoded packets per type, in ascending type order because SparseIntArray
    	// keeps its keys sorted.
    	ChannelCount[] ret = new ChannelCount[this.packetCounts.size()];
    	{
    		for (int i = 0; i < this.packetCounts.size(); ++i) {
    			ret[i] = new ChannelCount(this.packetCounts.keyAt(i),
    			                          this.packetCounts.valueAt(i));
    		}
    	}
		return ret;
    }
    
    public int getResyncs() {
    	return this.resyncs;
    }

	/**
	 * State persists between calls, so a header or payload may span several feeds. A header
	 * completed by the last byte is still checked, so a packet without payload is not held back
	 * until the next feed.
	 */
	public void feed(byte[] buf, int offset, int length) {
        // After that final header check, headerFill of 5 or a non-null payload ends the loop,
        // since no input bytes remain.
        for (int i = offset; i < offset+length || (payload == null && headerFill == 6); /* i incremented below */) {
        	if (payload == null) {
				if (headerFill < 6) {
					// Parse header to know how large payload will be
					int val = ByteUtils.toUnsignedInt(buf[i]);
                    headerBuffer[ringIndex++ % headerBuffer.length] = val;
                    headerFill++;
                    ++i;
                    continue;
                } else {
                    int checksumPos = 0;
                    int tmp = ringIndex - headerBuffer.length;
                    // Slot of the oldest of the six bytes. ringIndex is at least 6 here; for
                    // example, 8 gives slot 2.
                    checksumPos = ByteUtils.positiveMod(tmp, headerBuffer.length);
                    checksumByte = headerBuffer[checksumPos % headerBuffer.length];
                    payloadChecksum = headerBuffer[(checksumPos + 1) % headerBuffer.length];
                    payloadChecksum |= headerBuffer[(checksumPos + 2) % headerBuffer.length] << 8;
                    packetType = headerBuffer[(checksumPos + 3) % headerBuffer.length];
                    payloadSize = headerBuffer[(checksumPos+4) % headerBuffer.length];
                    payloadSize |= headerBuffer[(checksumPos+5) % headerBuffer.length] << 8;
                    if (checksumByte != PacketBuffer.headerChecksum(payloadChecksum, packetType, payloadSize)) {
                    	// Header is invalid: drop one header byte and read the next one
                    	Logger.warn("parse -> Bad header checksum, advancing reader by 1 and resetting state. Thread id: %s", Thread.currentThread().getId());
                    	resyncs++;
                        // ringIndex keeps counting, so the oldest-slot calculation moves forward
                        // along with the window.
                        headerFill--;
                    	continue;
                    }
					payload = new byte[payloadSize];
					payloadPos = 0;
            	}
        	}

			// Runs on every pass while a payload is in progress; for example, type 253 with size 3
			// exceeds its limit of 2. i is not advanced, so the bytes that follow are scanned as a
			// new header.
			if (payloadSize > maxPayloadLengths.get(this.packetType, 1024)) {
				// Packet has illegal size, something must be out of sync so we skip it
				Logger.warn("parse -> Illegal packet size, payload size: %d, packet type: 0x%X, thread id: %s",
					payloadSize, this.packetType, Thread.currentThread().getId());
				resetState(true);
				continue;
			}
        	
        	// Takes all of the payload still missing or all of the input left, whichever is
        	// smaller; this is zero for an empty payload.
        	int copyLen = Math.min(offset+length-i, payload.length-payloadPos);
        	System.arraycopy(buf, i, payload, payloadPos, copyLen);
        	i += copyLen;
        	payloadPos += copyLen;
            if (payloadPos == payload.length) {
                PacketBuffer packetData = new PacketBuffer(payload, 0, payload.length);
                ChecksummedPacket packet = new ChecksummedPacket(packetData, payloadSize, packetType);
				// Sums the whole payload plus both size bytes, the type and 0xA5, to compare with
				// the header's 16-bit value.
				int payloadCheckCalced = packet.calculateChecksum();
				int payloadCheckExp = payloadChecksum;
				if (payloadCheckCalced != payloadCheckExp) {
					Logger.warn("parse -> Invalid checksum, skipping %d bytes, packetType: 0x%X, %s",
					payloadSize, this.packetType, Thread.currentThread().getId());
					Logger.warn("parse -> Dumping corrupted packet:");
	                String[] headerBufferStrings = new String[headerBuffer.length];
	                String[] payloadStrings = new String[payload.length];
	                // Starts the hex dump at the oldest slot, so the header prints in arrival
	                // order.
	                int idx = ByteUtils.positiveMod(ringIndex - headerBuffer.length, headerBuffer.length);
	                for (int j = 0; j < headerBuffer.length; ++j) {
	                	headerBufferStrings[j] = String.format("%02X", headerBuffer[(idx + j) % headerBuffer.length]);
	                }
	                for (int j = 0; j < payload.length; ++j) {
	                	payloadStrings[j] = String.format("%02X", payload[j] & 0xFF);
	                }
	                Logger.warn("parse -> HEADER: %s", TextUtils.join(" ", headerBufferStrings));
	                Logger.warn("parse -> PAYLOAD: %s", TextUtils.join(" ", payloadStrings));
	                resetState(true);
	                continue;
				}
                boolean failed = false;
				try {
					DevicePacket rec = DevicePacket.parse(packet);
					// A null result puts nothing on the queue, yet the type is still counted.
					if (rec != null) {
						output.put(rec);
                    }
                    int oldVal = packetCounts.get(packetType, 0);
                	packetCounts.put(packetType, oldVal + 1);
				} catch (IOException e) {
					failed = true;
					e.printStackTrace();
				} catch (DevicePacket.PacketException e) {
					failed = true;
					e.printStackTrace();
				} catch (InterruptedException e) {
					failed = true;
					e.printStackTrace();
					Thread.currentThread().interrupt();
					// The finally block still runs, counting the packet and resetting state as
					// failed.
					return;
                } finally {
                    packetsRead++;
                    if (packetsRead % 1000 == 0) {
                        Logger.debug("parse -> Just read packet no. %d", packetsRead);
                    }
                    // resyncs grows only for failed decodes; a success just clears the state for
                    // the next header.
                    resetState(failed);
                }
            }
        }
	}
}
