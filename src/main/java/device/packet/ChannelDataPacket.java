/*
 * Holds one block of raw samples for one channel and turns them into integer or scaled values. The
 * payload is a 4-byte unsigned count, a 1-byte channel id and the raw sample bytes. The packet
 * does not say how to read those bytes, so callers pass the data type code; scaling uses
 * ChannelInfoPacket.getMaxValue for that type. getScaledSamples builds on getIntSamples, which
 * decodes once and caches the result.
 */
package device.packet;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;
import java.util.Arrays;

public class ChannelDataPacket extends DevicePacket {
    public final long totalCount;
    public final int channelId;
    /**
     * rawData is public and mutable, but intCache is never cleared, so replacing rawData after
     * getIntSamples has run leaves the cached samples describing the old bytes.
     */
    public byte[] rawData;
    // is set when getIntSamples method is called to prevent multiple array-allocations
    private int[] intCache = null;

    public ChannelDataPacket(ChecksummedPacket channelDataBuffer) throws IOException {
        super(255, channelDataBuffer.payloadLength);
        // The 5-byte minimum covers the count and the channel id; a payload of exactly 5 bytes
        // gives an empty rawData.
        if (this.payloadSize < 5) {
            throw new IOException("Channel data packet too short: " + this.payloadSize + " bytes");
        }
        totalCount = channelDataBuffer.readUnsignedInt();
        channelId = channelDataBuffer.readUnsignedByte();
        int rawDataLength = channelDataBuffer.payloadLength - 5;
        rawData = new byte[rawDataLength];
        channelDataBuffer.readBytes(rawData, 0, rawDataLength);
    }

    public ChannelDataPacket(long totalCount, int channelId, byte[] rawData) {
        super(255, 5 + rawData.length);
        this.totalCount = totalCount;
        this.channelId = channelId;
        this.rawData = rawData;
    }

    /**
     * Byte width for each sample type code. Signed and unsigned codes of the same width share a
     * value: 0 and 6 are one byte, 1 and 7 two, 2 and 8 three, 3 and 9 four. Code 5 is one byte,
     * and any other code gives 0.
     */
    public static int bytesPerSample(int dataType) {
        switch (dataType) {
            case 0: /* fall through */
            case 6: {
                return 1;
            }
            case 1: /* fall through */
            case 7: {
                return 2;
            }
            case 2: /* fall through */
            case 8: {
                return 3;
            }
            case 3: /* fall through */
            case 9: {
                return 4;
            }
            case 5: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    public int getRawLength() {
        return rawData.length;
    }

    public int[] getIntSamples(int dataType) {
        // The first decoded array is returned on every later call whatever dataType is passed, so
        // a packet must be read with a single type.
        if (intCache != null) {
            return intCache;
        }

        // serial data has no integer samples, the cache stays unset
        if (dataType == 10) {
            return intCache;
        }

        int sampleLength = bytesPerSample(dataType);
        // Integer division drops trailing bytes that do not fill a sample: 7 raw bytes of type 1,
        // at two bytes each, give 3 samples and ignore the last byte.
        int samples = rawData.length / sampleLength;
        intCache = new int[samples];

        switch (dataType) {
            case 0: /* fall through */
            case 5: {
                for (int i = 0; i < samples; ++i) {
                    intCache[i] = ByteUtils.readInt8(rawData, i * sampleLength);
                }
                break;
            }
            case 1: {
                for (int i = 0; i < samples; ++i) {
                    intCache[i] = ByteUtils.readInt16(rawData, i * sampleLength);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < samples; ++i) {
                    intCache[i] = ByteUtils.readInt24(rawData, i * sampleLength);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < samples; ++i) {
                    intCache[i] = ByteUtils.readInt32(rawData, i * sampleLength);
                }
                break;
            }
            case 6: {
                for (int i = 0; i < samples; ++i) {
                    intCache[i] = ByteUtils.readUInt8(rawData, i * sampleLength);
                }
                break;
            }
            case 7: {
                for (int i = 0; i < samples; ++i) {
                    intCache[i] = ByteUtils.readUInt16(rawData, i * sampleLength);
                }
                break;
            }
            case 8: {
                for (int i = 0; i < samples; ++i) {
                    intCache[i] = ByteUtils.readUInt24(rawData, i * sampleLength);
                }
                break;
            }
            case 9: {
                for (int i = 0; i < samples; ++i) {
                    // The int cast keeps the low 32 bits, so unsigned values above 2147483647 come
                    // out negative.
                    intCache[i] = (int) ByteUtils.readUInt32(rawData, i * sampleLength);
                }
                break;
            }
            default: {
                throw new RuntimeException("Unsupported for serial/mulaw channels");
            }
        }

        return intCache;
    }

    /**
     * Maps each sample to a physical value: subtract offset, divide by the type's maximum minus
     * offset, then multiply by scaleNom and divide by scaleDenom. With type 1, offset 0, nominator
     * 100 and denominator 1, sample 16384 gives 16384 / 32767 * 100, about 50.0.
     */
    public double[] getScaledSamples(int dataType, long offset, long scaleDenom, long scaleNom) {
        int[] samples = getIntSamples(dataType);
        double max = ChannelInfoPacket.getMaxValue(dataType) - offset;
        double[] scaled = new double[samples.length];

        // A zero range, where the maximum equals the offset, and a zero denominator are both
        // replaced by 1 so that no division by zero occurs.
        if (max == 0) {
            max = 1;
        }

        if (scaleDenom == 0) {
            scaleDenom = 1;
        }

        for (int i = 0; i < samples.length; ++i) {
            scaled[i] = ((samples[i] - offset) / max) * scaleNom / scaleDenom;
        }

        return scaled;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public byte[] serialize() {
        ChecksummedPacket outBuffer = super.newWriter();
        // The cast writes the low 32 bits of totalCount, the same width the parsing constructor
        // reads back as unsigned.
        outBuffer.writeInt((int) totalCount);
        outBuffer.writeByte((byte) channelId);
        outBuffer.writeBytes(rawData);
        writeChecksum(outBuffer);
        return outBuffer.getData();
    }

    @Override
    public String toString() {
        return "DevicePacketChannelData{" +
                "totalCount=" + totalCount +
                ", channelId=" + channelId +
                ", rawData=" + Arrays.toString(rawData) +
                ", rawIntCache=" + Arrays.toString(intCache) +
                '}' + super.toString();
    }
}
