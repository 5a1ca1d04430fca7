// Stand-in for ics-openvpn's OpenVPNService: the VPN tunnel is a device, so a plain TCP connection
// to the profile's server and port stands for it. It reports CONNECTING, then CONNECTED while the
// connection stands, and NOPROCESS when it fails, the server closes it, or stopVPN ends it.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.melvinia.onlineshield.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService implements OpenVPNManagement {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_NAME = "de.blinkt.openvpn.PROFILE_NAME";
    private static final int CONNECT_TIMEOUT = 5000;

    // One tunnel for the process, whichever service instance started it; guarded by the class.
    private static Socket sTunnel;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    public OpenVPNManagement getManagement() {
        return this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.getInstance(this).getProfileByName(intent.getStringExtra(EXTRA_PROFILE_NAME));
        final Socket socket = new Socket();
        synchronized (OpenVPNService.class) {
            // A running tunnel gives way to the new one without a report.
            close(sTunnel);
            sTunnel = socket;
            VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        }
        new Thread(() -> runTunnel(profile, socket), "VPN tunnel").start();
        return START_NOT_STICKY;
    }

    @Override
    public boolean stopVPN() {
        synchronized (OpenVPNService.class) {
            return end(sTunnel, "stopped");
        }
    }

    private static void runTunnel(VpnProfile profile, Socket socket) {
        String message = "closed by server";
        try {
            socket.connect(new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort)), CONNECT_TIMEOUT);
            synchronized (OpenVPNService.class) {
                if (sTunnel == socket) {
                    VpnStatus.updateStateString("CONNECTED", profile.mServerName, R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
                }
            }
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // The stand-in server sends nothing that needs handling.
            }
        } catch (IOException | RuntimeException e) {
            message = e.toString();
        }
        end(socket, message);
    }

    // Closes the socket and, when it is the current tunnel, ends it and reports NOPROCESS.
    private static synchronized boolean end(Socket socket, String message) {
        close(socket);
        if (socket == null || socket != sTunnel) {
            return false;
        }
        sTunnel = null;
        VpnStatus.updateStateString("NOPROCESS", message, R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
