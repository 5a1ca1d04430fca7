// Stand-in for ics-openvpn's VPNLaunchHelper: starts OpenVPNService with the profile's name.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public final class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_NAME, profile.getName());
        context.startService(intent);
    }
}
