/*
 * Starts the Capacitor bridge activity with the LAN plugin registered before super.onCreate builds
 * the bridge.
 */
package com.prinero.xiangqi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(YiJianLanPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
