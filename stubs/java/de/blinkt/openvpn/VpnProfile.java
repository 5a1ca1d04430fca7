// Stand-in for ics-openvpn's VpnProfile: the settings of one VPN connection, as plain fields.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {

    public String mName;
    public int mAuthenticationType;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mServerName;
    public String mServerPort;
    public boolean mOverrideDNS;
    public String mCipher;
    public boolean mExpectTLSCert;
    public String mCustomConfigOptions;
    public boolean mCheckRemoteCN;
    public boolean mUseUdp;
    public boolean mUseCustomConfig;
    public Connection[] mConnections = { new Connection() };

    public VpnProfile(String name) {
        mName = name;
    }

    /**
     * An empty name stays empty here; ics-openvpn's getName substitutes a placeholder.
     */
    public String getName() {
        return mName;
    }
}
