/*
 * Probes the address range start to end one address at a time. Each address gets up to 500 ms to
 * answer, and every address yields one progress update: a HostBean when it answers, null when it
 * does not.
 */
package network;

import java.io.IOException;
import java.net.InetAddress;

import network.Network.DiscoveryListener;
import network.Network.HostBean;
import network.Network.NetInfo;

/**
 * Tries every address from start to end in turn and publishes the ones that answer.
 */
public class DefaultDiscovery extends AbstractDiscovery {
    private static final int TIMEOUT = 500;

    public DefaultDiscovery(DiscoveryListener discover) {
        super(discover);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // end is inclusive, so start 10 and end 13 probe 4 addresses. Cancellation is checked
        // before each probe, so the loop stops after the current address finishes.
        for (long i = start; i <= end && !isCancelled(); i++) {
            HostBean host = null;
            try {
                // A dotted literal is parsed by getByName without a DNS lookup.
                InetAddress address = InetAddress.getByName(NetInfo.getIpFromLongUnsigned(i));
                if (address.isReachable(TIMEOUT)) {
                    host = new HostBean();
                    host.ipAddress = address.getHostAddress();
                    // getCanonicalHostName may do a reverse lookup and falls back to the address
                    // text when no name is found.
                    host.hostname = address.getCanonicalHostName();
                }
            } catch (IOException e) {
                // Not answering.
            }
            // Counts every probed address, answering or not; publishProgress then passes null for
            // a miss.
            hosts_done++;
            publishProgress(host);
        }
        return null;
    }
}
