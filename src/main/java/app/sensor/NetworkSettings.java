/*
 * Holds a console's network configuration and converts it to and from JSON. It covers the
 * console's own addressing (DHCP client mode, IP address, subnet mask, gateway, DNS servers) and
 * its optional DHCP server pool. Companion.fromJson builds it from the network object, the setters
 * edit fields in place, and toJson produces the object to send back. The fields are mutable, so
 * equals and hashCode change after a setter runs. An instance edited while held in a hash-based
 * collection can no longer be found there.
 */
package app.sensor;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkSettings {
    public static final Companion companion = new Companion(null);
    private boolean dhcpClient;
    private boolean dhcpServer;
    /**
     * Never null, as the constructor enforces. The list is stored by reference, so it is shared
     * with whoever passed it in, including copies made with copy$default that keep it.
     */
    private ArrayList<String> dnsServers;
    private String gateway;
    private String ipAddress;
    private int leaseSeconds;
    private int poolOffset;
    private int poolSize;
    private String subnetMask;

    public final NetworkSettings copy(boolean dhcpClient, String ipAddress, String subnetMask, boolean dhcpServer, int poolOffset, int poolSize, int leaseSeconds, String gateway, ArrayList<String> dnsServers) {
        Intrinsics.checkNotNullParameter(dnsServers, "dnsServers");
        return new NetworkSettings(dhcpClient, ipAddress, subnetMask, dhcpServer, poolOffset, poolSize, leaseSeconds, gateway, dnsServers);
    }

    /**
     * Each set bit in the mask makes the copy keep the source object's value for one parameter
     * instead of the argument: 1 dhcpClient, 2 ipAddress, 4 subnetMask, 8 dhcpServer, 16
     * poolOffset, 32 poolSize, 64 leaseSeconds, 128 gateway, 256 dnsServers. Example: mask 130 (2
     * + 128) keeps ipAddress and gateway from the source and takes everything else from the
     * arguments. The last parameter is not read.
     */
    public static NetworkSettings copy$default(NetworkSettings networkSettings, boolean z, String str, String str2, boolean z2, int i, int i2, int i3, String str3, ArrayList arrayList, int i4, Object obj) {
        if ((i4 & 1) != 0) {
            z = networkSettings.dhcpClient;
        }
        if ((i4 & 2) != 0) {
            str = networkSettings.ipAddress;
        }
        if ((i4 & 4) != 0) {
            str2 = networkSettings.subnetMask;
        }
        if ((i4 & 8) != 0) {
            z2 = networkSettings.dhcpServer;
        }
        if ((i4 & 16) != 0) {
            i = networkSettings.poolOffset;
        }
        if ((i4 & 32) != 0) {
            i2 = networkSettings.poolSize;
        }
        if ((i4 & 64) != 0) {
            i3 = networkSettings.leaseSeconds;
        }
        if ((i4 & 128) != 0) {
            str3 = networkSettings.gateway;
        }
        if ((i4 & 256) != 0) {
            arrayList = networkSettings.dnsServers;
        }
        return networkSettings.copy(z, str, str2, z2, i, i2, i3, str3, arrayList);
    }

    @Override
    public String toString() {
        return "C1NetworkSettings(isDhcpClient=" + this.dhcpClient + ", ipAddress=" + this.ipAddress + ", networkMask=" + this.subnetMask + ", isDhcpServer=" + this.dhcpServer + ", dhcpServerPoolOffset=" + this.poolOffset + ", dhcpServerPoolSize=" + this.poolSize + ", dhcpServerLeaseSeconds=" + this.leaseSeconds + ", gateway=" + this.gateway + ", dnsServers=" + this.dnsServers + ")";
    }

    @Override
    public int hashCode() {
        // Each nullable string contributes 0 when null. This matches equals, which treats two null
        // values as equal.
        int hashCode = Boolean.hashCode(this.dhcpClient) * 31;
        String ipAddress = this.ipAddress;
        int hashCode2 = (hashCode + (ipAddress == null ? 0 : ipAddress.hashCode())) * 31;
        String subnetMask = this.subnetMask;
        int hashCode3 = (((((hashCode2 + (subnetMask == null ? 0 : subnetMask.hashCode())) * 31 + Boolean.hashCode(this.dhcpServer)) * 31 + Integer.hashCode(this.poolOffset)) * 31 + Integer.hashCode(this.poolSize)) * 31 + Integer.hashCode(this.leaseSeconds)) * 31;
        String gateway = this.gateway;
        return (hashCode3 + (gateway == null ? 0 : gateway.hashCode())) * 31 + this.dnsServers.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        NetworkSettings nv;
        if (this == other) {
            return true;
        }
        return (other instanceof NetworkSettings) && (nv = (NetworkSettings) other) != null && this.dhcpClient == nv.dhcpClient && Intrinsics.areEqual(this.ipAddress, nv.ipAddress) && Intrinsics.areEqual(this.subnetMask, nv.subnetMask) && this.dhcpServer == nv.dhcpServer && this.poolOffset == nv.poolOffset && this.poolSize == nv.poolSize && this.leaseSeconds == nv.leaseSeconds && Intrinsics.areEqual(this.gateway, nv.gateway) && Intrinsics.areEqual(this.dnsServers, nv.dnsServers);
    }

    public NetworkSettings(boolean dhcpClient, String ipAddress, String subnetMask, boolean dhcpServer, int poolOffset, int poolSize, int leaseSeconds, String gateway, ArrayList<String> dnsServers) {
        Intrinsics.checkNotNullParameter(dnsServers, "dnsServers");
        this.dhcpClient = dhcpClient;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.dhcpServer = dhcpServer;
        this.poolOffset = poolOffset;
        this.poolSize = poolSize;
        this.leaseSeconds = leaseSeconds;
        this.gateway = gateway;
        this.dnsServers = dnsServers;
    }

    public final boolean isDhcpClient() {
        return this.dhcpClient;
    }

    public final void setDhcpClient(boolean z) {
        this.dhcpClient = z;
    }

    public final String getGateway() {
        return this.gateway;
    }

    public final void setGateway(String str) {
        this.gateway = str;
    }

    public final String getIpAddress() {
        return this.ipAddress;
    }

    public final void setIpAddress(String str) {
        this.ipAddress = str;
    }

    public final String getSubnetMask() {
        return this.subnetMask;
    }

    public final void setSubnetMask(String str) {
        this.subnetMask = str;
    }

    public final int getLeaseSeconds() {
        return this.leaseSeconds;
    }

    public final void setLeaseSeconds(int i) {
        this.leaseSeconds = i;
    }

    public final boolean isDhcpServer() {
        return this.dhcpServer;
    }

    public final void setDhcpServer(boolean z) {
        this.dhcpServer = z;
    }

    public final int getPoolOffset() {
        return this.poolOffset;
    }

    public final void setPoolOffset(int i) {
        this.poolOffset = i;
    }

    public final int getPoolSize() {
        return this.poolSize;
    }

    public final void setPoolSize(int i) {
        this.poolSize = i;
    }

    /**
     * In DHCP client mode only is_dhcp_client is written and every other field is left out.
     * Otherwise the static addresses, the DNS servers and the DHCP server block follow.
     */
    public final JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("is_dhcp_client", this.dhcpClient);
            if (!this.dhcpClient) {
                String str = this.ipAddress;
                // Null address fields are left out of the output rather than written as JSON null.
                if (str != null) {
                    out.put("ip_address", str);
                }
                String str2 = this.subnetMask;
                if (str2 != null) {
                    out.put("subnet_mask", str2);
                }
                JSONArray jDns = new JSONArray();
                Iterator<String> it = this.dnsServers.iterator();
                Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
                while (it.hasNext()) {
                    Object next = it.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    jDns.put((String) next);
                }
                String str3 = this.gateway;
                if (str3 != null) {
                    out.put("gateway", str3);
                }
                out.put("dns_servers", jDns);
                JSONObject jDhcpServer = new JSONObject();
                // The nested object is attached before it is filled. JSONObject keeps the
                // reference, so the later puts still appear in the output.
                out.put("dhcp_server", jDhcpServer);
                jDhcpServer.put("enabled", this.dhcpServer);
                jDhcpServer.put("pool_offset", this.poolOffset);
                jDhcpServer.put("pool_size", this.poolSize);
                jDhcpServer.put("lease_seconds", this.leaseSeconds);
            }
        } catch (JSONException error) {
            error.printStackTrace();
        }
        return out;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Only is_dhcp_client and dns_servers are required. Address keys that are absent or JSON
         * null become null. A missing dhcp_server block leaves the server disabled, with offset,
         * size and lease all 0.
         */
        public final NetworkSettings fromJson(JSONObject jObject) throws JSONException {
            Intrinsics.checkNotNullParameter(jObject, "jsonNetwork");
            boolean isDhcpClient = jObject.getBoolean("is_dhcp_client");
            String ipAddress = jObject.isNull("ip_address") ? null : jObject.getString("ip_address");
            String networkMask = jObject.isNull("subnet_mask") ? null : jObject.getString("subnet_mask");
            String gateway = jObject.isNull("gateway") ? null : jObject.getString("gateway");
            // dns_servers must be present even when is_dhcp_client is true. An empty array gives
            // an empty list.
            JSONArray jDns = jObject.getJSONArray("dns_servers");
            ArrayList dnsServers = new ArrayList();
            int dnsCount = jDns.length();
            for (int i = 0; i < dnsCount; i++) {
                // Reading by index keeps the array's order, so the first DNS server in the JSON
                // stays first in the list.
                dnsServers.add(jDns.getString(i));
            }
            int dhcpServerPoolOffset = 0;
            int dhcpServerPoolSize = 0;
            int dhcpServerLeaseSeconds = 0;
            boolean isDhcpServer = false;
            // has only checks that the key exists. A dhcp_server key holding JSON null still
            // reaches getJSONObject and throws JSONException.
            if (jObject.has("dhcp_server")) {
                JSONObject jDhcpServer = jObject.getJSONObject("dhcp_server");
                isDhcpServer = jDhcpServer.getBoolean("enabled");
                dhcpServerPoolOffset = jDhcpServer.getInt("pool_offset");
                dhcpServerPoolSize = jDhcpServer.getInt("pool_size");
                dhcpServerLeaseSeconds = jDhcpServer.getInt("lease_seconds");
            }
            return new NetworkSettings(isDhcpClient, ipAddress, networkMask, isDhcpServer, dhcpServerPoolOffset, dhcpServerPoolSize, dhcpServerLeaseSeconds, gateway, dnsServers);
        }
    }
}
