/*
 * Base for background scans over an inclusive range of host addresses. The caller must call
 * setNetwork before execute, because onPreExecute derives the host count from start and end.
 * Subclasses implement doInBackground, advance hosts_done and publish found hosts. The UI-thread
 * callbacks forward hosts and progress to a listener held weakly, so the task does not keep it
 * alive.
 */
package network;

import android.net.DhcpInfo;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import network.Network.DiscoveryListener;
import network.Network.HostBean;

public abstract class AbstractDiscovery extends AsyncTask<Void, HostBean, Void> {
    protected int hosts_done = 0;
    protected long ip, start = 0, end = 0, size = 0;
    protected DhcpInfo dhcpInfo;
    protected final WeakReference<DiscoveryListener> mDiscover;

    public AbstractDiscovery(DiscoveryListener discover) {
        mDiscover = new WeakReference<>(discover);
    }

    public void setNetwork(long ip, long start, long end, DhcpInfo dhcpInfo) {
        this.ip = ip;
        this.start = start;
        this.end = end;
        this.dhcpInfo = dhcpInfo;
    }

    protected abstract Void doInBackground(Void... params);

    protected void onPreExecute() {
        // Inclusive count: start 10 and end 20 give 11 hosts.
        size = (int) (end - start + 1);
        if (mDiscover != null) {
            DiscoveryListener discover = mDiscover.get();
            if (discover != null) {
                discover.setProgress(0);
            }
        }
    }

    protected void onProgressUpdate(HostBean... host) {
        if (mDiscover != null) {
            DiscoveryListener discover = mDiscover.get();

            if (discover != null && !isCancelled()) {
                // Publishing null lets a subclass update progress without adding a host.
                if (host != null && host[0] != null) {
                    discover.addHost(host[0]);
                }

                // progress is reported in hundredths of a percent
                if (size > 0) {
                    // Example: 5 of 254 hosts done gives 50000 / 254 = 196 in long arithmetic,
                    // that is 1.96 percent.
                    discover.setProgress((int) (hosts_done * 10000 / size));
                }
            }
        }
    }

    protected void onPostExecute(Void result) {
        if (mDiscover != null) {
            DiscoveryListener discover = mDiscover.get();
            if (discover != null) {
                discover.stopDiscovering();
            }
        }
    }
}
