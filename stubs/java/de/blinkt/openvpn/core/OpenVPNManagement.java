// Stand-in for ics-openvpn's OpenVPNManagement: the control of a running VPN.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    // Ends the running VPN; false when none was running.
    boolean stopVPN();
}
