// Stand-in for ics-openvpn's LogWindow: an activity listing the VPN's state lines from VpnStatus.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.blinkt.openvpn.core.VpnStatus;

public class LogWindow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, VpnStatus.getStateLog()));
        setContentView(list);
    }
}
