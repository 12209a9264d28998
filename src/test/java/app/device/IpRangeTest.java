package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IpRangeTest {

    @Test
    public void firstPoolAddressIsNetworkAddressPlusOffset() {
        // as DeviceInfoFragment shows it
        IpRange range = new IpRange("192.168.1.77", "255.255.255.0");
        assertEquals("192.168.1.0", range.getNetworkAddress());
        int network = IpRange.Companion.addressToNumber(range.getNetworkAddress());
        assertEquals("192.168.1.100", IpRange.Companion.numberToAddress(network + 100));
        // and back, as NetworkConfigFragment stores the offset of an entered address
        assertEquals(100, IpRange.Companion.addressToNumber("192.168.1.100") - network);
        // a carry into the next octet and a mask that is not on an octet boundary
        assertEquals("10.0.1.4", IpRange.Companion.numberToAddress(IpRange.Companion.addressToNumber(new IpRange("10.0.0.200", "255.255.254.0").getNetworkAddress()) + 260));
        assertEquals("172.16.0.0", new IpRange("172.31.255.1", "255.240.0.0").getNetworkAddress());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnOctetAbove255() {
        IpRange.Companion.addressToNumber("10.0.256.1");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAddressWithoutFourParts() {
        IpRange.Companion.addressToNumber("10.0.1");
    }
}
