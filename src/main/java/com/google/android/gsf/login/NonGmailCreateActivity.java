/*
 * Variant of the username-suggestion screen for a user whose existing address is not Gmail: it
 * uses its own layout, names that external address in a label and shows the account agreement with
 * tappable links.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class NonGmailCreateActivity extends SuggestUsernameActivity {
    private TextView mUsernameLabel;
    private TextView mAgreementTextView;
    private String mExternalUsername;
    private boolean LDEBUG = false;

    @Override
    public void onCreate(Bundle icicle) {
        // When the debug flag is on, a sample external username and suggestions are put into
        // mUserData before super.onCreate runs.
        if (LDEBUG) {
            mUserData.put(BackendStub.Key.EXTERNAL_USERNAME.getWire(), "user@mail.example");
            mUserData.put(BackendStub.Key.SUGGESTIONS.getWire(),
                new String[] {"first@mail.example", "second@mail.example"});
        }
        super.onCreate(icicle);
    }

    @Override
    protected int getContentView() {
        return R.layout.non_gmail_create;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mExternalUsername = (String) mUserData.get(BackendStub.Key.EXTERNAL_USERNAME.getWire());
        mUsernameLabel = (TextView) findViewById(R.id.doesnt_use_gmail_label);
        // With no external username, or no label view in the layout, the layout's own text stays.
        if (!TextUtils.isEmpty(mExternalUsername) && mUsernameLabel != null) {
            mUsernameLabel.setText(TextUtils.expandTemplate(
                    getString(R.string.doesnt_use_gmail), mExternalUsername));
        }

        mAgreementTextView = (TextView) findViewById(R.id.agreement_label);
        if (mAgreementTextView != null) {
            mAgreementTextView.setText(LinkSpan.linkify(this, R.string.create_account_agreement));
            // LinkMovementMethod is what makes the link spans respond to taps.
            mAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
