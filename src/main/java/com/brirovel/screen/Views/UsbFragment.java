/*
 * A fragment that only inflates the fixed USB help layout and holds no state.
 */
package com.brirovel.screen.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirovel.screen.R;

/**
 * How to connect the PC client by USB.
 */
public class UsbFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_usb, container, false);
    }
}
