/*
 * Builds a command with code 7 whose payload is the US-ASCII username plus one byte, so its size
 * follows the name.
 */
package app.protocol;

import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import java.util.Locale;
import kotlin.text.Charsets;

public class UsernameCommand extends CommandPacket {

    public final String username;

    public UsernameCommand(String str) {
        // super runs before the length check, so a 300-character name is sized first and then
        // rejected; "alice" gives a 6-byte payload.
        super(7, str.length() + 1);
        if (str.length() > 255) {
            throw new RuntimeException(String.format(Locale.US, "Username should never exceed %d chars", 255));
        }
        this.username = str;
    }

    @Override
    public byte[] getSerializedData(int seq) {
        ChecksummedPacket packet = super.beginSerialize(seq);
        // Padding to length() + 1 keeps the written size equal to the payload size given to super.
        packet.writeBytes(ByteUtils.encodePadded(this.username, Charsets.US_ASCII, this.username.length() + 1));
        packet.setPosition(0);
        writeChecksum(packet);
        return packet.getData();
    }
}
