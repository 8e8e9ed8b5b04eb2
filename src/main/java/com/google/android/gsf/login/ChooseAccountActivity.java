package com.google.android.gsf.login;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * This activity shows first, and allows the user to choose whether to create an
 * account, sign in with an existing account, or skip.
 */
public class ChooseAccountActivity extends BaseActivity implements View.OnClickListener {

    private TextView mChooseAccountTitle;
    private View mCreateButton;
    private View mSignInButton;
    private View mBackButton;
    private View mSkipButton;
    private TextView mAndroidAgreement;

	@Override
	public void onClick(View v) {
        // Every click through this listener clears the enterprise type and access token, so values
        // from an earlier attempt don't carry into the next flow.
        mUserData.put(BackendStub.Key.ACCOUNT_TYPE_ENTERPRISE.getWire(), null);
        mUserData.put(BackendStub.Key.OAUTH_ACCESS_TOKEN.getWire(), null);
		if (v == mCreateButton) {
			startActivity(new Intent(this, CreateAccountActivity.class));
		} else if (v == mSignInButton) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (v == mSkipButton) {
			onSkip();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(Menu.NONE, Menu.FIRST, 0, R.string.sign_in_browser);

		// add a little man icon
		item.setIcon(R.drawable.ic_menu_account);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST) {
			signIntoBrowser();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reports RESULT_CANCELED, then hands off to CloseAndLaunchActivity; this activity is not
	 * finished here.
	 */
	protected void onSkip() {
		setResult(RESULT_CANCELED);
		Intent intent = new Intent(this, CloseAndLaunchActivity.class);
		intent.putExtra("primaryMessage", getString(R.string.loading));
		startActivity(intent);
	}

	@Override
	protected void start() {
		// go straight to the sign in page.
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must run before initViews(). When skipping, no layout is set and the SIM/Wi-Fi check
		// never runs.
		if (maybeSkipAccountSetup()) return;

		initViews();

		checkSimOrLaunchWireless();
	}

	/**
	 * True only for a GSM phone whose SIM is absent; other phone types always count as having a
	 * SIM.
	 */
	private boolean isSimAbsent() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM
		    || tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
			return false;
		}
		return true;
	}

	/**
	 * Wi-Fi counts as on only when associated (supplicant COMPLETED); enabled but unconnected
	 * counts as off.
	 */
	private boolean isWifiOn() {
		
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager == null) {
			return false;
		}
		if (wifiManager.isWifiEnabled() == true) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
				return true;
			}
		}
		return false;
	}
	
	private void checkSimOrLaunchWireless() {
		if (isSimAbsent() && !isWifiOn()) {
			startActivityForResult(new Intent(this, SetupWirelessIntroActivity.class), 1001);
		}
	}
	
	/**
	 * Which layout is used depends on allowSkip(). Title, skip button and agreement may be missing
	 * from a layout, hence the null checks, but both layouts must contain the create and sign-in
	 * buttons.
	 */
	private void initViews() {
        if (allowSkip()) {
            setContentView(R.layout.choose_account_with_policy_activity);
        } else {
            setContentView(R.layout.choose_account_activity);
        }

		mChooseAccountTitle = (TextView)findViewById(R.id.choose_account_title);
		if (mChooseAccountTitle != null) {
			mChooseAccountTitle.setText(getStringWithDeviceName(R.string.setup_device_title));
		}
		
		mCreateButton = findViewById(R.id.create_account_button);
		mCreateButton.setOnClickListener(this);
		mSignInButton = findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(this);
		mSkipButton = findViewById(R.id.skip_button);
		if (mSkipButton != null) {
			mSkipButton.setOnClickListener(this);
		}
		
		mAndroidAgreement = (TextView) findViewById(R.id.android_agreement);
        if (mAndroidAgreement != null) {
            mAndroidAgreement.setAutoLinkMask(Linkify.ALL);
            mAndroidAgreement.setText(LinkSpan.linkify(this, R.string.delayed_gaia_agreement));
            mAndroidAgreement.setMovementMethod(LinkMovementMethod.getInstance());
            mAndroidAgreement.setVisibility(View.VISIBLE);
        }

    	mBackButton = findViewById(R.id.back_button);
		setBackButton(mBackButton);

        if (mUserData.get("testMode") != null) {
                signIntoBrowser();
        }

        if (isXLargeScreen()) {
            // Hide the home icon and the title on the ActionBar
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

    }

	/**
	 * Special case: if this is the first run and at least one Google account
	 * is present, skip account setup altogether.
	 */
	private boolean maybeSkipAccountSetup() {
		if (isFirstRun()
		    && AccountManager.get(this).getAccountsByType("com.google").length > 0) {
			// Ok, we're good to proceed. Skip this entire activity.
			onSkip();
			return true;
		}
		return false;
	}

    @Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch(request) {
            // Request 1001 with result code 1 counts as skip; any other result for it leaves the
            // user here.
            case 1001 :
                if (result == 1) {
                    onSkip();
                }
                break;
            default:
            	super.onActivityResult(request, result, data);
		}
	}
}
