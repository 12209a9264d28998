/*
 * Cuts a byte stream into 40-byte ADC packet headers. The ring contents and fill level persist
 * between parse calls, so one packet may span several inputs. Each call returns every packet
 * completed during it, which may be none.
 */
package nortavan.protocol;

import app.device.ByteUtils;
import app.sensor.PacketHeader;
import logging.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

// Collects incoming bytes into 40-byte ADC packets kept in a ring buffer
public class AdcPacketParser {
	private final byte[] buffer;
	private int position = 0;
	private int filled = 0;
	private int packetCount = 0;
	private int skippedCount = 0;

	public AdcPacketParser() {
		buffer = new byte[40]; 
	}
	
	public PacketHeader[] parse(byte[] array, int offset, int length) {
		ByteBuffer in = ByteBuffer.wrap(array, offset, length);
		in.order(ByteOrder.LITTLE_ENDIAN);
		ArrayList<PacketHeader> ret = new ArrayList<PacketHeader>();
		while (in.hasRemaining()) {
			// Copies up to the ring's end or up to the 40th byte, whichever comes first.
			int remaining = Math.min(in.remaining(),
			                         Math.min(buffer.length - (position % 40),
			                                  40 - filled));
			in.get(buffer, position % 40, remaining);
			filled += remaining;
			position += remaining;
			if (filled == 40) {
				try {
					byte[] buf = ByteUtils.unwrapRing(buffer, position);
					PacketHeader packet = new PacketHeader(buf, 0);
					ret.add(packet);
					filled = 0;
					packetCount++;
				} catch (PacketHeader.HeaderException e) {
					Logger.error("Could not parse ADC packet (%s), advancing 1 byte in input stream", e.getMessage());
					// Keeping 39 bytes makes the next input byte overwrite the oldest one, so
					// parsing is retried on a window shifted by one byte.
					filled--;
					skippedCount++;
				}
			}
		};
		PacketHeader[] packets = new PacketHeader[ret.size()];
		ret.toArray(packets);
		return packets;
	}
}
