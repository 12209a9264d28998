/*
 * Carries one command: a key byte, a command id byte and a command-specific payload. The parsing
 * constructor keeps the payload raw, and getCommand turns it into a typed command object chosen by
 * id, copying the key across. Command subclasses use the protected constructor, which stores no
 * payload, and write their own bytes through beginSerialize. getSerializedData re-emits a parsed
 * packet under a key the caller chooses.
 */
package device.packet;

import app.device.ByteUtils;
import app.protocol.AuthenticateCommand;
import app.protocol.ChallengeResponseCommand;
import app.protocol.CodeFourCommand;
import app.protocol.CodeNineteenCommand;
import app.protocol.CodeOneCommand;
import app.protocol.CodeThreeCommand;
import app.protocol.CodeTwentyCommand;
import app.protocol.CodeTwentyOneCommand;
import app.protocol.CodeTwentyThreeCommand;
import app.protocol.CodeTwentyTwoCommand;
import app.protocol.FileNameCommand;
import app.protocol.HashedResponseCommand;
import app.protocol.IntPairCommand;
import app.protocol.LabelCommand;
import app.protocol.PairCommand;
import app.protocol.PinCommand;
import app.protocol.RawDataCommand;
import app.protocol.TimestampCommand;
import app.protocol.UsernameCommand;
import app.protocol.ValueCommand;
import nortavan.protocol.ChecksummedPacket;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import logging.Logger;
import kotlin.text.Charsets;

public class CommandPacket extends DevicePacket {
    public final int commandId;
    public final byte[] payload;
    /**
     * -1 remains for packets made through the protected constructor; the parsing constructor
     * replaces it with the key byte read from the buffer.
     */
    private int key = -1;

    public CommandPacket(ChecksummedPacket commandBuffer) throws IOException {
        super(245, commandBuffer.payloadLength);
        if (payloadSize < 2) {
            throw new IOException("Command packet too short: " + payloadSize + " bytes");
        }
        this.key = commandBuffer.readUnsignedByte();
        commandId = commandBuffer.readUnsignedByte();
        // Everything after the key and the command id is payload, so a 2-byte packet gives an
        // empty payload.
        payload = new byte[payloadSize - 2];
        commandBuffer.readBytes(payload, 0, payload.length);
    }

    protected CommandPacket(int commandId, int payloadLength) {
        // The two extra bytes hold the key and the command id; payloadLength counts only the
        // subclass's own bytes.
        super(245, payloadLength + 2);
        this.commandId = commandId;
        this.payload = null;
    }

    public CommandPacket getCommand() {
        if (payload == null) {
            throw new RuntimeException("Cannot do getCommand() when not initialized with DevicePacketCommand(DevicePacketData) constructor");
        }

        CommandPacket outObject;
        switch (commandId) {
            case 1: {
                outObject = new CodeOneCommand();
                break;
            }
            case 2: {
                // payload[0] and payload[1] are indexed directly, so a payload under two bytes
                // throws ArrayIndexOutOfBoundsException here, in case 0, and in case 14 when it is
                // empty.
                int a = ByteUtils.toUnsignedInt(payload[0]);
                int b = ByteUtils.toUnsignedInt(payload[1]);
                outObject = new PairCommand(a, b);
                break;
            }
            case 3: {
                outObject = new CodeThreeCommand();
                break;
            }
            case 4: {
                outObject = new CodeFourCommand();
                break;
            }
            case 5: {
                String name = ByteUtils.readString(payload, Charsets.US_ASCII, 0, 13);
                outObject = new FileNameCommand(name);
                break;
            }
            case 6: {
                // For id 6 the layout is a 4-byte chunk index, then a file name in bytes 4 to 16
                // (the end index 17 is exclusive, giving 13 bytes), then data from byte 17 to the
                // end.
                int chunkIndex = ByteUtils.readInt32(payload, 0);
                byte[] fileNameBytes = Arrays.copyOfRange(payload, 4, 14 + 4 - 1);
                String fileName = ByteUtils.decodeString(fileNameBytes, Charsets.UTF_8);
                byte[] data = Arrays.copyOfRange(payload, 14 + 4 - 1, payload.length);
                outObject = new AuthenticateCommand(chunkIndex, fileName, data);
                break;
            }
            case 7: {
                String username = ByteUtils.readString(payload, Charsets.US_ASCII, 0, payload.length);
                outObject = new UsernameCommand(username);
                break;
            }
            case 8: {
                // Ids 8 and 9 both require exactly 32 payload bytes and throw otherwise.
                if (payload.length != 32) {
                    throw new RuntimeException(String.format(Locale.US, "Password challenge response has wrong length (is %d)", payload.length));
                } else {
                    outObject = new ChallengeResponseCommand(payload);
                }
                break;
            }
            case 16: {
                String value = ByteUtils.readString(payload, Charsets.US_ASCII, 0, 64 + 1);
                outObject = new PinCommand(value);
                break;
            }
            case 9: {
                if (payload.length != 32) {
                    throw new RuntimeException(String.format(Locale.US, "Pin challenge response has wrong length (is %d)", payload.length));
                } else {
                    outObject = new HashedResponseCommand(payload);
                }
                break;
            }
            case 14: {
                int i = ByteUtils.toUnsignedInt(payload[0]);
                outObject = new ValueCommand(i);
                break;
            }
            case 20: {
                outObject = new CodeTwentyCommand();
                break;
            }
            case 21: {
                outObject = new CodeTwentyOneCommand();
                break;
            }
            case 22: {
                outObject = new CodeTwentyTwoCommand();
                break;
            }
            case 19: {
                outObject = new CodeNineteenCommand();
                break;
            }
            case 23: {
                outObject = new CodeTwentyThreeCommand();
                break;
            }
            case 10: {
                long l = ByteUtils.readLong(payload, 0);
                outObject = new TimestampCommand(l);
                break;
            }
            case 0: {
                int a1 = ByteUtils.toUnsignedInt(payload[0]);
                int b = ByteUtils.toUnsignedInt(payload[1]);
                outObject = new IntPairCommand(a1, b);
                break;
            }
            case 11: {
                outObject = new RawDataCommand(payload);
                break;
            }
            case 15: {
                String label = ByteUtils.readString(payload, Charsets.UTF_8, 0, 26);
                outObject = new LabelCommand(label);
                break;
            }
            default:
                outObject = null;
        }

        // An unknown id logs an error and returns null, so callers must check the result. A
        // recognised id gets this packet's key through setKey, which throws if the key lies
        // outside 0 to 255.
        if (outObject == null) {
            Logger.error("outObject was null when trying to parse command, command id is: 0x%02X",
                    this.commandId);
        } else {
            outObject.setKey(key);
        }

        return outObject;
    }

    public int getKey() {
        return key;
    }

    /**
     * Rebuilds the wire bytes of a parsed command using the given key rather than the stored one.
     * It writes the key, the id and the stored payload, then both checksums.
     */
    public byte[] getSerializedData(int key) {
        // The check accepts 0 through 255, the range one key byte can hold.
        if (key > 255 || key < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Illegal value for key (%d), legal range is 0 < key < 256", key));
        }

        if (payload == null) {
            throw new RuntimeException("Cannot do getSerializedData() when not initialized with DevicePacketCommand(DevicePacketData) constructor");
        }

        ChecksummedPacket w = super.newWriter();
        w.writeByte(ByteUtils.toByte(key));
        w.writeByte(ByteUtils.toByte(commandId));
        w.writeBytes(payload);
        w.setPosition(0);

        writeChecksum(w);
        return w.getData();
    }

    /**
     * Starts a command packet for subclasses. The returned writer already holds the header, key
     * and id and is positioned for the subclass payload. No checksums are written yet, so
     * writeChecksum must run after the payload.
     */
    public ChecksummedPacket beginSerialize(int key) {
        if (key > 255 || key < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Illegal value for key (%d), legal range is 0 < key < 256", key));
        }

        ChecksummedPacket w = super.newWriter();
        w.writeByte(ByteUtils.toByte(key));
        w.writeByte(ByteUtils.toByte(commandId));

        return w;
    }

    /**
     * Values outside 0 to 255 are rejected before storing, so a key set here always fits the
     * single byte it is written as.
     */
    public void setKey(int key) {
        if (key > 255 || key < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Illegal value for key (%d), legal range is 0 < key < 256", key));
        }

        this.key = key;
    }
}
