package network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Types shared by the host discovery and its listener.
 */
public class Network {

    /**
     * Receives the progress and the hosts found by a discovery task.
     */
    public interface DiscoveryListener {
        void setProgress(int progress);

        void addHost(HostBean host);

        void stopDiscovering();

        NetInfo getNetInfo();
    }

    /**
     * A host that answered.
     */
    public static class HostBean {
        public String ipAddress;
        public String hostname;
    }

    /**
     * The device's current network: wifi address, prefix length and SSID, or the mobile carrier.
     */
    public static class NetInfo {
        private final Context mContext;
        /**
         * Dotted address, e.g. "192.168.1.20".
         */
        public String ip;
        /**
         * Prefix length, e.g. 24.
         */
        public int cidr = 24;
        public String ssid;
        public String carrier;

        public NetInfo(Context context) {
            mContext = context.getApplicationContext();
        }

        /**
         * Reads the SSID, without its quotes, and the address of the wifi connection.
         */
        public void getWifiInfo() {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                ssid = info.getSSID();
                if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
            getIp();
        }

        /**
         * Reads the wifi address and the prefix length; a netmask of 0 counts as /24.
         */
        public void getIp() {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                // The int holds the first octet in its lowest byte: 127.0.0.1 is 0x0100007f.
                int address = info.getIpAddress();
                ip = (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >>> 24) & 0xff);
            }
            DhcpInfo dhcp = wm.getDhcpInfo();
            int bits = dhcp != null ? Integer.bitCount(dhcp.netmask) : 0;
            cidr = bits > 0 ? bits : 24;
        }

        public void getMobileInfo() {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = tm.getNetworkOperatorName();
        }

        /**
         * "192.168.1.20" gives 0xc0a80114.
         */
        public static long getUnsignedLongFromIp(String ipAddress) {
            long result = 0;
            for (String part : ipAddress.split("\\.")) {
                result = (result << 8) | (Integer.parseInt(part) & 0xff);
            }
            return result;
        }

        public static String getIpFromLongUnsigned(long ipAddress) {
            return ((ipAddress >> 24) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 8) & 0xff)
                    + "." + (ipAddress & 0xff);
        }
    }
}
