package com.google.android.gsf.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The wireless step: opens the system Wi-Fi settings and, when the user comes back, returns
 * RESULT_OK if a network is now connected, otherwise RESULT_CANCELED.
 */
public class SetupWirelessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A recreated screen is still waiting for the settings it started.
        if (icicle == null) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1021);
            } catch (ActivityNotFoundException e) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen sets no result of its own; the connection decides.
        setResult(hasNetworkConnection() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
