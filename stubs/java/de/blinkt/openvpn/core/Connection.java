// Stand-in for ics-openvpn's Connection: one remote server entry of a VpnProfile.
package de.blinkt.openvpn.core;

public class Connection {

    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public String mCustomConfiguration;
    public boolean mUseCustomConfig;
}
