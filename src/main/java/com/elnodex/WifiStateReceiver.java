package com.elnodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

/**
 * Sets the Wi-Fi icon's image level (0..4, against drawable/wifi_level) from the signal strength
 * broadcasts; level 0 while Wi-Fi is off.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    private static final int LEVELS = 5;

    private WifiManager wifiManager;
    private ImageView wifi;

    public WifiStateReceiver(Context context, ImageView wifi) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.wifi = wifi;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
            wifi.setImageLevel(lgLevel(rssi));
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                // Back on: show the current link's strength (level 0 until it joins).
                wifi.setImageLevel(lgLevel(wifiManager.getConnectionInfo().getRssi()));
            } else {
                wifi.setImageLevel(0);
            }
        }
    }

    /**
     * -100 dBm or weaker is level 0, -55 dBm or stronger the top level, linear between.
     */
    private static int lgLevel(int rssi) {
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -55) {
            return LEVELS - 1;
        }
        return (rssi + 100) * (LEVELS - 1) / 45;
    }
}
