package app.protocol;

import android.text.TextUtils;
import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import java.util.Arrays;
import kotlin.text.Charsets;

public class AuthenticateCommand extends CommandPacket {
    public static int maxChunkSize = 219;
    public String fileName;
    public int chunkIndex;
    public byte[] data;

    public AuthenticateCommand(int chunkIndex, String fileName, byte[] data) {
        // 17 is the 13-byte padded file name plus 4 left for the chunk index written by writeInt.
        // The order is chunkIndex, fileName, data.
        super(6, data.length + 17);
        this.chunkIndex = chunkIndex;
        this.fileName = fileName;
        this.data = data;
    }

    @Override
    public boolean equals(Object eq) {
        // TextUtils.equals treats two null file names as equal. Arrays.equals compares payload
        // contents, not identity.
        if (!(eq instanceof AuthenticateCommand)) {
            return false;
        }
        AuthenticateCommand command = (AuthenticateCommand) eq;
        if (this.chunkIndex != command.chunkIndex) {
            return false;
        }
        if (!TextUtils.equals(this.fileName, command.fileName)) {
            return false;
        }
        return Arrays.equals(this.data, command.data);
    }

    @Override
    public byte[] getSerializedData(int i) {
        ChecksummedPacket checksummedPacket = super.beginSerialize(i);
        checksummedPacket.writeInt(this.chunkIndex);
        checksummedPacket.writeBytes(ByteUtils.encodePadded(this.fileName, Charsets.US_ASCII, 13));
        checksummedPacket.writeBytes(this.data);
        checksummedPacket.setPosition(0);
        writeChecksum(checksummedPacket);
        return checksummedPacket.getData();
    }
}
