/*
 * Checks the command packets sent to the device. Every command is serialized with a key, fed
 * through PacketStreamParser and compared with what comes out. Other tests check the SHA-256
 * helpers of the challenge commands, an unknown command id in an otherwise valid frame, and
 * refused file names and keys.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import device.packet.CommandPacket;
import nortavan.protocol.PacketStreamParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @Test
    public void everyCommandIsSentAndReadBack() {
        byte[] digest = new byte[32];
        // A 32-byte digest with one non-zero byte, so the field's contents can be told apart on
        // read-back.
        digest[31] = 9;
        CommandPacket[] commands = {new IntPairCommand(0, 1), new CodeOneCommand(), new PairCommand(3, 200),
                new CodeThreeCommand(), new CodeFourCommand(), new FileNameCommand("DATA0001.NDF"),
                new AuthenticateCommand(3, "DEVICE.INI", new byte[]{'x', '=', '1'}), new UsernameCommand("Generic"),
                new ChallengeResponseCommand(digest), new HashedResponseCommand(digest),
                new TimestampCommand(1700000000000000L), new RawDataCommand(new byte[]{1, 2, 3}),
                new ValueCommand(2), new LabelCommand("Bedroom"), new PinCommand("1234"),
                new CodeNineteenCommand(), new CodeTwentyCommand(), new CodeTwentyOneCommand(),
                new CodeTwentyTwoCommand(), new CodeTwentyThreeCommand()};
        // The key is raised before each use, giving 251 to 270 over the 20 commands; % 256 sends
        // 251 to 255, then 0 to 14, so the wrap past one byte is covered.
        int key = 250;
        for (CommandPacket command : commands) {
            // what the device reads: the command framed with its key, parsed back into its class
            LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
            byte[] bytes = command.getSerializedData(++key % 256);
            new PacketStreamParser(queue, "CMD").feed(bytes, 0, bytes.length);
            // The parser queues one item per complete frame; getCommand gives the decoded command.
            CommandPacket parsed = ((CommandPacket) queue.poll()).getCommand();
            assertEquals(command.getClass(), parsed.getClass());
            // The parsed command must carry the key it was framed with.
            assertEquals(key % 256, parsed.getKey());
            // every field read back: the parsed command serializes to the same bytes
            assertArrayEquals(command.getClass().getSimpleName(), bytes, parsed.getSerializedData(key % 256));
        }
    }

    @Test
    public void challengeResponsesHashTheirInputsInOrder() {
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        // Both helpers must hash their parts joined in order: 'a' then "bc", or 'a', "b", 'c',
        // give the SHA-256 digest of "abc".
        assertEquals(abc, String.format("%064x", new BigInteger(1, HashedResponseCommand.sha256Pair(new byte[]{'a'}, "bc"))));
        assertEquals(abc, String.format("%064x", new BigInteger(1, ChallengeResponseCommand.sha256Triple(new byte[]{'a'}, "b", new byte[]{'c'}))));
    }

    @Test
    public void unknownCommandReadsAsNull() {
        byte[] frame = new CodeOneCommand().getSerializedData(1);
        // Byte 7 holds the command id; 99 matches no command.
        frame[7] = 99; // command id
        LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        // fix the checksums for the changed byte
        int sum = new nortavan.protocol.PacketBuffer(frame, 0, frame.length).checksum(3, frame.length - 3);
        frame[1] = (byte) sum;
        frame[2] = (byte) (sum >> 8);
        // The header byte at 0 is derived from the new body sum, so it must be set after bytes 1
        // and 2.
        frame[0] = (byte) nortavan.protocol.PacketBuffer.headerChecksum(sum, 0xF5, 2);
        new PacketStreamParser(queue, "CMD").feed(frame, 0, frame.length);
        // A frame that passes its checksums but has an unknown id still arrives, with a null
        // command.
        assertNull(((CommandPacket) queue.poll()).getCommand());
    }

    @Test(expected = RuntimeException.class)
    public void fileNameOverTwelveCharactersIsRefused() {
        // Thirteen characters, one over the 12 allowed.
        new FileNameCommand("LONGNAME.DATA");
    }

    @Test(expected = IllegalArgumentException.class)
    public void keyOutsideOneByteIsRefused() {
        // Keys must fit in one byte, 0 to 255.
        new CodeOneCommand().getSerializedData(256);
    }
}
