// Stand-in for ics-openvpn's VpnStatus: the VPN's state, passed to the state listeners on the
// reporting thread and kept as a log of state lines.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> sListeners = new CopyOnWriteArrayList<>();
    private static final List<String> sLog = new ArrayList<>();
    /**
     * Listeners hear only later states and can be added twice; ics-openvpn skips duplicates and
     * replays the latest state on adding.
     */
    public static void addStateListener(StateListener listener) {
        sListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        sListeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        synchronized (VpnStatus.class) {
            sLog.add(msg.isEmpty() ? state : state + ": " + msg);
        }
        for (StateListener listener : sListeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    public static synchronized List<String> getStateLog() {
        return new ArrayList<>(sLog);
    }
}
