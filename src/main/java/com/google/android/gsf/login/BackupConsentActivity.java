package com.google.android.gsf.login;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Asks the user whether backup should be enabled.
 */
public class BackupConsentActivity extends BaseActivity {

    private CheckBox mAgreeBackup;
    private View mNextButton;
    private boolean mIsUpgrade;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The upgrade flow is recognised only by this intent action. It decides both the early
        // finish below and the "Done" label set in initViews().
        mIsUpgrade = "android.intent.action.UPGRADE_SETUP".equals(getIntent().getAction());

        if (mIsUpgrade && shouldFinishSoon(this)) {
            finish();
            return;
        }

        initViews();
        // icicle is null only on first creation. A restored instance keeps the user's checkbox
        // state instead of being reset to checked.
        if (icicle == null) {
            mAgreeBackup.setChecked(true);
        }
    }

    /**
     * Returns true only when backup is already provisioned, no "last_setup_shown" value exists,
     * and this app's metadata declares setup version "eclair_1". Any exception while reading, such
     * as a missing setting, yields false, so the screen is shown.
     */
    static boolean shouldFinishSoon(Context context) {
        // If this was an OTA eclair user, then don't show the backup screen again.
        final ContentResolver cr = context.getContentResolver();
        try {
            String lastVers = Settings.Secure.getString(cr, "last_setup_shown");
            boolean backupProvisioned = 0 != Settings.Secure.getInt(cr, "backup_provisioned");
            if (backupProvisioned && lastVers == null) {
                ApplicationInfo info = context.getApplicationInfo();
                String curVers = info.metaData.getString("android.SETUP_VERSION");
                if ("eclair_1".equals(curVers)) {
                    return true;
                }
            }
        } catch (Exception ex) {
           // If there was a failure reading the settings then we'll show the backup screen.
        }
        return false;
    }

    private void initViews() {
        setContentView(R.layout.backup_consent_activity);

        mNextButton = findViewById(R.id.next_button);
        mAgreeBackup = (CheckBox)findViewById(R.id.agree_backup);

        TextView checkboxText = (TextView) findViewById(R.id.backup_consent_label);
        checkboxText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mAgreeBackup.toggle();
            }
        });
        setDefaultButton(mNextButton, true);
        if (mIsUpgrade) {
            // Upgrade setup displays a "Done" button instead of "Next"
            ((TextView)mNextButton).setText(R.string.done_button_label);
        }
    }

    protected void start() {
        // The result is RESULT_OK whether or not the box is checked. Only the backup state passed
        // to enableBackup() follows the checkbox.
        setResult(RESULT_OK);
        enableBackup(mAgreeBackup.isChecked());
        finish();
    }
}
