package app.protocol;

import android.text.TextUtils;
import app.device.ByteUtils;
import nortavan.protocol.ChecksummedPacket;
import device.packet.CommandPacket;
import java.util.Arrays;
import kotlin.text.Charsets;

public class AuthenticateCommand extends CommandPacket {
    public static int tagSeed = 219;
    public String account;
    public int slot;
    public byte[] payload2;

    public AuthenticateCommand(int i, String str, byte[] bArr) {
        // 17 is the 13-byte padded account plus 4 left for the slot written by writeInt. The order
        // is slot, account, payload2.
        super(6, bArr.length + 17);
        this.slot = i;
        this.account = str;
        this.payload2 = bArr;
    }

    @Override
    public boolean equals(Object eq) {
        // TextUtils.equals treats two null accounts as equal. Arrays.equals compares payload
        // contents, not identity.
        if (!(eq instanceof AuthenticateCommand)) {
            return false;
        }
        AuthenticateCommand command = (AuthenticateCommand) eq;
        if (this.slot != command.slot) {
            return false;
        }
        if (!TextUtils.equals(this.account, command.account)) {
            return false;
        }
        return Arrays.equals(this.payload2, command.payload2);
    }

    @Override
    public byte[] getSerializedData2(int i) {
        ChecksummedPacket checksummedPacket = super.beginSerialize(i);
        checksummedPacket.writeInt(this.slot);
        checksummedPacket.writeBytes(ByteUtils.encodePadded(this.account, Charsets.US_ASCII, 13));
        checksummedPacket.writeBytes(this.payload2);
        checksummedPacket.setPosition(0);
        writeChecksum(checksummedPacket);
        return checksummedPacket.getData();
    }
}
