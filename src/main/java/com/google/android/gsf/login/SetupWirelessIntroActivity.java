package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Intro page for wireless setup. Lets the user continue to set up a wireless
 * network, skip, or go back.
 */
public class SetupWirelessIntroActivity extends BaseActivity
        implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wireless_intro);

        // Setup the buttons at the bottom of the screen
        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        View setupWifiButton = findViewById(R.id.setupwifi_button);
        setupWifiButton.setOnClickListener(this);

        View skipButton = findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);
        if (!allowSkip()) {
            skipButton.setVisibility(View.INVISIBLE);
        }

        // Override "BACK" hardkey on this screen.
        overrideAllowBackHardkey();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_button:
                // User presses "Skip" button. We set result to "skip" and let the parent
                // activity handles the flow changes.
                setResult(1);
                break;

            case R.id.back_button:
                setResult(RESULT_CANCELED);
                break;

            case R.id.setupwifi_button:
                setResult(RESULT_OK);

                // Launch the wireless setup activity, forwarding its result
                Intent intent = new Intent(this, SetupWirelessActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                break;
        }

        finish();
    }
}
