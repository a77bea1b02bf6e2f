/*
 * Fills the Wi-Fi help text with this phone's current Wi-Fi address, read once when the view is
 * created.
 */
package com.brirovel.screen.Views;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirovel.screen.R;

/**
 * How to connect the PC client by Wi-Fi, with the address the PC client needs.
 */
public class WifiFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is cast to TextView, so the layout must be a single TextView.
        TextView view = (TextView) inflater.inflate(R.layout.fragment_wifi, container, false);
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // getIpAddress returns the address as an int, which is formatted here in dotted form; with
        // no Wi-Fi connection it is 0 and shows as 0.0.0.0.
        String ip = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
        view.setText(getString(R.string.wifi_help, ip));
        return view;
    }
}
