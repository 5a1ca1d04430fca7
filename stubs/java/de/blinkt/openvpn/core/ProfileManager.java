// Stand-in for ics-openvpn's ProfileManager: the VPN profiles of this process, by name, in memory.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public final class ProfileManager {

    private static ProfileManager sInstance;

    private final Map<String, VpnProfile> mProfiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileManager();
        }
        return sInstance;
    }

    public synchronized VpnProfile getProfileByName(String name) {
        return mProfiles.get(name);
    }

    public synchronized void addProfile(VpnProfile profile) {
        mProfiles.put(profile.getName(), profile);
    }

    /**
     * Only drops the in-memory entry; ics-openvpn's removeProfile also deletes the saved profile
     * from storage.
     */
    public synchronized void removeProfile(Context context, VpnProfile profile) {
        mProfiles.remove(profile.getName());
    }
}
