/*
 * Rebuilds framed binary packets from a byte stream that arrives in chunks of any size, and puts
 * each verified packet on the blocking output queue. feed slides a 24-byte ring over incoming
 * bytes until the ring holds a header whose CRC32 matches. It then allocates the payload array and
 * fills it across as many feed calls as needed. A complete payload whose CRC32 matches the header
 * becomes a Packet; a mismatch is dropped. Either way, resetState sends the parser back to hunting
 * for a header.
 */
package nortavan.protocol;

import app.device.ByteUtils;
import logging.Logger;
import app.sensor.Packet;

import java.util.concurrent.BlockingQueue;
import java.util.zip.CRC32;

public class BinaryFrameParser {

	private final BlockingQueue outQueue;
	
	private int passwordHash;
	private int kind;
	private int subtype;
	private int flag;
	private int userHash;

	private long payloadCrc;
	private byte[] payload;
	
	/**
	 * headerFill counts the bytes held in headerRing, up to 24. headerWriteIndex only grows
	 * between resets and picks the next ring slot modulo 24.
	 */
	private int headerFill = 0;
	private int headerWriteIndex = 0;
	private final int[] headerRing = new int[24];

	private int payloadFill = 0;
	
	private int resyncCount = 0;
	private int errorCount = 0;
	
	public BinaryFrameParser(BlockingQueue outQueue) {
		this.outQueue = outQueue;
	}

	private void resetState(boolean error) {
		if (error) {
			++resyncCount;
		}
		payload = null;
		headerFill = 0;
		headerWriteIndex = 0;
		payloadFill = 0;
		
		kind = 0;
		subtype = 0;
		flag = 0;
		userHash = 0;
		passwordHash = 0;
		
		payloadCrc = 0;
	}
	
	public void feed(byte[] buffer, int offset, int length) {
		
		int copiedCount = offset;
		while (copiedCount < offset + length) {
			
			if (payload == null) {
				
				// consume header bytes
				if (headerFill < 24) {
					headerRing[(headerWriteIndex++) % 24] = ByteUtils.toUnsigned(buffer[copiedCount++]);
					++headerFill;
				}
				
				// once we have a full header try to extract it
				if (headerFill >= 24) {
					// This is the oldest of the 24 buffered bytes. After a rejected header the
					// window has slid, so a header can start anywhere in the ring.
					int headerStartIndex = ByteUtils.wrap(headerWriteIndex - 24, 24);
					int readIndex = headerStartIndex;
					byte[] header = new byte[24];
					for (int i = 0; i < 24; ++i) {
						header[i] = ByteUtils.toByte(headerRing[readIndex++ % 24]);
					}
					// Header layout: the CRC32 at 0 covers bytes 4 to 23, the version is at 4,
					// kind, subtype and flag are at 5 to 7, the user hash is at 8, the password
					// hash at 12, the payload CRC at 16 and the payload size at 20.
					long headerChecksum = ByteUtils.readUInt32(header, 0);
					int protocolVersion = ByteUtils.readUInt8(header, 4);
					
					kind = ByteUtils.readUInt8(header, 5);
					subtype = ByteUtils.readUInt8(header, 6);
					
					flag = ByteUtils.readUInt8(header, 7);
					userHash = ByteUtils.readInt32(header, 8);
					passwordHash = ByteUtils.readInt32(header, 12);
					payloadCrc = ByteUtils.readInt32(header, 16);
					int payloadSize = ByteUtils.readInt32(header, 20);
	
					// verify the header checksum
					CRC32 headerCrc = new CRC32();
					headerCrc.update(header, 4, 20);
					if (headerCrc.getValue() != headerChecksum) {
						Logger.info("Bad header checksum (read: %d, calculated: %d), trying to resync", headerChecksum, headerCrc.getValue());
						++resyncCount;
						// Dropping one from the count lets the next byte shift the window by one,
						// so resync tests every byte offset.
						headerFill--;
					} else if (payloadSize < 0) {
						Logger.info("Invalid payload size %d, trying to resync", payloadSize);
						++resyncCount;
						headerFill--;
					} else {
						// A size of 0 is accepted. The payload block below then finishes at once
						// and checks the CRC of an empty array.
						payload = new byte[payloadSize];
						payloadFill = 0;
					}
	
					// A version mismatch only logs a warning; the frame is still processed.
					if (protocolVersion != 1) {
						Logger.warn("Wrong protocol version, got %d instead of %d", protocolVersion, 1);
					}
				}
			}
			
			if (payload != null) {		
				// feed payload bytes
				int payloadRemaining = payload.length - payloadFill;
				int availableInBuffer = (offset + length) - copiedCount;
				int toCopy = Math.min(availableInBuffer, payloadRemaining); 
				System.arraycopy(buffer, copiedCount, payload, payloadFill, toCopy);
				payloadFill += toCopy;
				copiedCount += toCopy;
				
				// check and handle payload
				if (payloadFill == payload.length) {
					CRC32 calculatedChecksum = new CRC32();
					calculatedChecksum.update(payload);
					if ((int) calculatedChecksum.getValue() == payloadCrc) {
						Packet incomingPacket = new Packet(kind, subtype, flag, userHash, passwordHash, payload);
						
						boolean interrupted = false;
						try {
							outQueue.put(incomingPacket);
						} catch (InterruptedException e) {
							interrupted = true;
							++errorCount;
							Thread.currentThread().interrupt();
							e.printStackTrace();
						} finally {
							resetState(interrupted);
						}
					} else {						
						Logger.info("Param checksum incorrect, skipping packet");
						resetState(true);
					}					
				}
			}
		}		
	}

}
