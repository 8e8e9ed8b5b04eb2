/*
 * Shows up to four opt-in checkboxes and returns the user's choices to the caller. An option is
 * offered only if its key is present in the launching Intent, and the extra's value is its
 * starting state. Ticking or unticking a box updates the matching mAgree field through
 * onCheckedChanged. start returns getResultData with RESULT_OK and back returns it with
 * RESULT_CANCELED, while noBack removes the back button and makes the back key do nothing.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class GoogleServicesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * The mShow fields record which options were offered; the mAgree fields hold the current
     * choice for each.
     */
    private boolean mShowBackup;
    private boolean mShowRestore;
    private boolean mShowPersonalization;
    private boolean mShowPlayEmail;
    private boolean mAgreeBackup;
    private boolean mAgreeRestore;
    private boolean mAgreePersonalization;
    private boolean mAgreePlayEmail;
    private boolean mNoBack;
    private CheckBox mBackupCheckBox;
    private CheckBox mRestoreCheckBox;
    private CheckBox mPersonalizationCheckBox;
    private CheckBox mPlayEmailCheckBox;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        mShowBackup = (intent.hasExtra("agreeBackup"));
        mShowRestore = (intent.hasExtra("agreeRestore"));
        mShowPersonalization = (intent.hasExtra("agreePersonalization"));
        mShowPlayEmail = (intent.hasExtra("agreePlayEmail"));

        // The default applies only when the extra is absent, and then mShowBackup is false, so an
        // option that is not offered starts unticked.
        setBackup(intent.getBooleanExtra("agreeBackup", mShowBackup));
        setRestore(intent.getBooleanExtra("agreeRestore", mShowRestore));
        setPersonalization(intent.getBooleanExtra(
                "agreePersonalization", mShowPersonalization));
        setPlayEmail(intent.getBooleanExtra(
                "agreePlayEmail", mShowPlayEmail));
        mNoBack = intent.getBooleanExtra("noBack", false);
        initViews();
    }

    protected void initViews() {
        setContentView(R.layout.google_services_activity);
        View nextButton = findViewById(R.id.next_button);
        View backButton = findViewById(R.id.back_button);
        setDefaultButton(nextButton, true);
        if (mNoBack) {
            backButton.setVisibility(View.GONE);
        } else {
            setBackButton(backButton);
        }
        if (mShowBackup) {
            mBackupCheckBox = (CheckBox) findViewById(R.id.agree_backup);
            mBackupCheckBox.setChecked(mAgreeBackup);
            mBackupCheckBox.setOnCheckedChangeListener(this);
            // Restore is nested in the backup section: if agreeRestore is present but agreeBackup
            // is absent, the whole section is hidden and agreeRestore is returned exactly as it
            // came in.
            if (mShowRestore) {
                mRestoreCheckBox = (CheckBox) findViewById(R.id.agree_restore);
                mRestoreCheckBox.setChecked(mAgreeRestore);
                mRestoreCheckBox.setOnCheckedChangeListener(this);
            } else {
                findViewById(R.id.restore_consent).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.backup_restore_section).setVisibility(View.GONE);
        }
        if (mShowPersonalization) {
            mPersonalizationCheckBox = (CheckBox) findViewById(R.id.agree_personalized_content);
            mPersonalizationCheckBox.setChecked(mAgreePersonalization);
            mPersonalizationCheckBox.setOnCheckedChangeListener(this);
        } else {
            findViewById(R.id.personalization_section).setVisibility(View.GONE);
        }
        if (mShowPlayEmail) {
            mPlayEmailCheckBox = (CheckBox) findViewById(R.id.google_play_opt_in);
            mPlayEmailCheckBox.setChecked(mAgreePlayEmail);
            mPlayEmailCheckBox.setOnCheckedChangeListener(this);
        } else {
            findViewById(R.id.communication_section).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // With noBack set, the back key is ignored and the screen stays open.
        if (!mNoBack) {
            // Back still returns the current choices with RESULT_CANCELED, so the caller can keep
            // them.
            setResult(RESULT_CANCELED, getResultData());
            super.onBackPressed();
        }
    }

    @Override
    public void start() {
        super.start();
        // Hands back the same extras as the back path, but with RESULT_OK, and closes the screen.
        setResult(RESULT_OK, getResultData());
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checkboxes of hidden options stay null, so the identity checks only match views that
        // initViews registered.
        if (mBackupCheckBox == buttonView) {
            setBackup(isChecked);
        } else if (mRestoreCheckBox == buttonView) {
            setRestore(isChecked);
        } else if (mPersonalizationCheckBox == buttonView) {
            setPersonalization(isChecked);
        } else if (mPlayEmailCheckBox == buttonView) {
            setPlayEmail(isChecked);
        }
    }

    private void setBackup(boolean val) {
        mAgreeBackup = val;
    }

    private void setRestore(boolean val) {
        mAgreeRestore = val;
    }

    private void setPersonalization(boolean val) {
        mAgreePersonalization = val;
    }

    private void setPlayEmail(boolean val) {
        mAgreePlayEmail = val;
    }

    /**
     * Only offered options appear in the result, so the caller can tell a declined option from one
     * that was never shown. For example, with only agreeBackup offered and left unticked, the
     * result holds just agreeBackup=false.
     */
    private Intent getResultData() {
        Intent data = new Intent();
        if (mShowBackup) {
            data.putExtra("agreeBackup", mAgreeBackup);
        }
        if (mShowRestore) {
            data.putExtra("agreeRestore", mAgreeRestore);
        }
        if (mShowPersonalization) {
            data.putExtra("agreePersonalization", mAgreePersonalization);
        }
        if (mShowPlayEmail) {
            data.putExtra("agreePlayEmail", mAgreePlayEmail);
        }
        return data;
    }
}
