package app.sensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.zip.CRC32;

import org.json.JSONObject;

import app.device.ByteUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;

/**
 * Framed message: a 24-byte header of header CRC, version, kind, subtype, flag, user hash,
 * password hash, payload CRC and payload length, then the payload.
 */
public final class Packet implements RawDataSource {
    public static final Companion companion = new Companion(null);
    private final int kind;
    private final int subtype;
    private final int flag;
    private final int userHash;
    private final int passwordHash;
    private final byte[] payload;

    /**
     * Represents a sensor-related message
     * @param kind Type of message
     * @param subtype Subtype of the message, specific to its type
     * @param flag Message flag; packets created by createPacket use -1
     */
    public Packet(int kind, int subtype, int flag, int userHash, int passwordHash, byte[] payload) {
        this.kind = kind;
        this.subtype = subtype;
        this.flag = flag;
        this.userHash = userHash;
        this.passwordHash = passwordHash;
        this.payload = payload;
    }

    /**
     * Construct this packet from a raw data packet
     * @param data Raw data of sensor message including packet header
     */
    public Packet(byte[] data) {
        // Checked first so the fixed header reads below cannot underflow.
        if (data.length < 24) {
            throw new InvalidParameterException("serialized packets should always have at least HDR_LEN bytes");
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        // All header integers are read little-endian.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // header CRC
        buf.getInt();
        // header version
        buf.get();
        // Masking keeps the unsigned byte value, so these fields come out as 0 to 255.
        this.kind = buf.get() & 255;
        this.subtype = buf.get() & 255;
        this.flag = buf.get() & 255;
        this.userHash = buf.getInt();
        this.passwordHash = buf.getInt();
        // payload CRC
        buf.getInt();
        int payloadLen = buf.getInt();
        // The declared length must equal the bytes actually present; extra or missing payload
        // bytes reject the packet.
        int expectedLen = data.length - 24;
        if (payloadLen != expectedLen) {
            throw new InvalidParameterException("Read payload length is not equal to calculated payload length");
        }
        this.payload = new byte[expectedLen];
        buf.get(this.payload);
    }

    /** Returns all packet info (header) along with the contained payload as raw bytes */
    @Override
    public byte[] getRawBytes() {
        // Offsets: 0 header CRC, 4 version 1, 5 kind, 6 subtype, 7 flag, 8 user hash, 12 password
        // hash, 16 payload CRC, 20 payload length, 24 payload.
        byte[] data = new byte[this.payload.length + 24];
        CRC32 payloadCrc = new CRC32();
        payloadCrc.update(this.payload);
        ByteUtils.writeUInt8(data, 4, 1);
        ByteUtils.writeUInt8(data, 5, this.kind);
        ByteUtils.writeUInt8(data, 6, this.subtype);
        ByteUtils.writeUInt8(data, 7, this.flag);
        ByteUtils.writeUInt32(data, 8, this.userHash);
        ByteUtils.writeUInt32(data, 12, this.passwordHash);
        ByteUtils.writeUInt32(data, 16, (int) payloadCrc.getValue());
        ByteUtils.writeUInt32(data, 20, this.payload.length);
        // The header CRC covers bytes 4 to 23, so it must be computed after every other header
        // field is written.
        CRC32 crc32 = new CRC32();
        crc32.update(data, 4, 20);
        ByteUtils.writeUInt32(data, 0, (int) crc32.getValue());
        byte[] bArr = this.payload;
        System.arraycopy(bArr, 0, data, 24, bArr.length);
        return data;
    }

    /** Returns the higher level type of this message */
    public final int getKind() {
        return this.kind;
    }

    /** Returns the payload bytes of this packet */
    public final byte[] getPayload() {
        // The stored array itself is returned, so changes by the caller also change later
        // getRawBytes output.
        return this.payload;
    }

    public final int getFlag() {
        return this.flag;
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Create a packet with the given parameters.
         * @param kind Packet type
         * @param payload JSON payload, which will be converted to raw bytes before being transmitted.
         * @param username Username of the user profile. The username will be SHA256 hashed and just the first
         * part of the hash transmitted with the packet.
         * @param password Password of the user profile. The password will be SHA256 hashed and just the first
         * part of the hash transmitted with the packet.
         */
        public final Packet createPacket(int kind, final JSONObject payload, String username, String password) {
            // The payload is the UTF-8 JSON text; subtype is always 0 and flag -1.
            String jsonStr = payload.toString();
            byte[] bytes = jsonStr.getBytes(Charsets.UTF_8);
            int userHash = hashPassword(username);
            int userPsw = hashPassword(password);
            return new Packet(kind, 0, -1, userHash, userPsw, bytes);
        }

        /**
         * Only the first four bytes of the SHA-256 digest are kept, so different inputs can share
         * a value.
         */
        public final int hashPassword(final String password) {
            long hash;
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] bytes = password.getBytes(Charsets.UTF_8);
                byte[] hashedPwd = sha256.digest(bytes);
                Objects.requireNonNull(hashedPwd);
                hash = ByteUtils.readUInt32(hashedPwd, 0);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new RuntimeException("Platform does not support sha-256");
            }
            return (int) hash;
        }
    }
}
