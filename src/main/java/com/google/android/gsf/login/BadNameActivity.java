/*
 * Shows the entered name and explains why it was rejected, choosing the text from the session's
 * mError status. For GPLUS_INTERSTITIAL the user must tick an agreement box before Next is
 * enabled. For the other rejection statuses the box is hidden, and Next clears the user's Google+
 * choice. Back finishes with RESULT_CANCELED and Next with RESULT_OK.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * Shows a screen for the user to confirm that the name is invalid.
 */
public class BadNameActivity extends BaseActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button mNextButton;
    private Button mBackButton;
    private CheckBox mAgreeToReview;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.bad_name_activity);
        initViews();
    }

    private void initViews() {
        mNextButton = (Button) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mBackButton = (Button) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mAgreeToReview = (CheckBox) findViewById(R.id.bad_name_agree);

        TextView nameView = (TextView) findViewById(R.id.name);
        // The same format string is filled with last then first name when the last name should
        // come first, and first then last otherwise.
        if (shouldDisplayLastNameFirst()) {
            nameView.setText(
                    getString(R.string.bad_name_display,
                            getUserData().get(BackendStub.Key.LAST_NAME.getWire()),
                            getUserData().get(BackendStub.Key.FIRST_NAME.getWire())));
        } else {
            nameView.setText(
                    getString(R.string.bad_name_display,
                            getUserData().get(BackendStub.Key.FIRST_NAME.getWire()),
                            getUserData().get(BackendStub.Key.LAST_NAME.getWire())));
        }
        TextView descriptionView = (TextView) findViewById(R.id.description);
        TextView title = (TextView) findViewById(R.id.title);
        // Only in the interstitial case does the checkbox get a listener, and Next starts disabled
        // until the box is ticked.
        if (mSession.mError == GLSUser.Status.GPLUS_INTERSTITIAL) {
            mAgreeToReview.setOnCheckedChangeListener(this);
            LearnMoreActivity.linkifyAndSetText(this, descriptionView,
                            R.string.bad_name_text,
                            R.string.learn_more_bad_name_title,
                            R.string.learn_more_bad_name);
            mNextButton.setText(R.string.bad_name_agree_button_label);
            mNextButton.setEnabled(false);
        } else {
            // Statuses other than the three checked here keep the layout's default description.
            if (mSession.mError == GLSUser.Status.GPLUS_INVALID_CHAR) {
                descriptionView.setText(R.string.invalid_name_text);
            } else if (mSession.mError == GLSUser.Status.GPLUS_NICKNAME) {
                descriptionView.setText(R.string.invalid_nickname_text);
            } else if (mSession.mError == GLSUser.Status.GPLUS_OTHER) {
                descriptionView.setText(R.string.invalid_other_text);
            }
            title.setText(R.string.invalid_name_title);
            mAgreeToReview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mBackButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (view == mNextButton) {
            // For the invalid-name cases, going on drops the Google+ choice; the interstitial case
            // keeps it.
            if (mSession.mError != GLSUser.Status.GPLUS_INTERSTITIAL) {
                mSession.mUserSelectedGooglePlus = false;
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
    * Toggle the next button when an agree checkbox is clicked
    */
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The checkbox state alone decides whether Next is enabled, so unticking the box disables
        // it again.
        mNextButton.setEnabled(checked);
    }
}
