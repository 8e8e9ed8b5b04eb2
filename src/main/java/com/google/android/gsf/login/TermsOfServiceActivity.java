/*
 * Presents the terms-of-service text and, when Google+ was chosen, a gender choice and a
 * web-history checkbox, then records the user's answers in the shared session. initViews uses two
 * session flags, mCreatingAccount and mUserSelectedGooglePlus, to pick the terms string and decide
 * which controls stay visible. The gender spinner controls the Next button through onItemSelected.
 * start() reads the checkbox and spinner into mSession.mUserData under wire keys, marks the terms
 * as shown, and finishes with RESULT_OK.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GLSUser;

/** Shows the user the Google TOS and gets their consent. */
public class TermsOfServiceActivity extends BaseActivity
        implements AdapterView.OnItemSelectedListener {

    /**
     * Downloaded terms text and its MIME type.
     */
    public static class Tos {
        public final String mBody;
        public final String mContentType;

        public Tos(String body, String contentType) {
            mBody = body;
            mContentType = contentType;
        }
    }

    /**
     * Kept as a field so that onItemSelected can enable or disable it after initViews has run.
     */
    View mNextButton;
    Spinner mGenderSpinner;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.terms_of_service_activity);

        initViews();
        updateWidgetState();
    }

    protected void initViews() {
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        setBackButton(findViewById(R.id.back_button));

        mGenderSpinner = (Spinner) findViewById(R.id.gender_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.gender_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGenderSpinner.setAdapter(adapter);
        mGenderSpinner.setOnItemSelectedListener(this);

        final TextView webHistoryLearnMore = (TextView) findViewById(R.id.learn_more);
        LearnMoreActivity.linkifyAndSetText(this, webHistoryLearnMore,
                R.string.learn_more,
                R.string.learn_more_web_history_title,
                R.string.learn_more_web_history);

        // Three outcomes: not creating an account gives the login text, creating with Google+
        // keeps this signup default, and creating without Google+ gives account_creation_tos.
        int termsStringId = R.string.google_plus_tos_signup;
        if (!mSession.mCreatingAccount) {
            termsStringId = R.string.google_plus_tos_login;
        } else if (!mSession.mUserSelectedGooglePlus) {
            termsStringId = R.string.account_creation_tos;
        }
        final TextView terms = (TextView) findViewById(R.id.terms);
        // Skipped when the current layout has no terms view.
        if (terms != null) {
            terms.setText(LinkSpan.linkify(this, termsStringId));
            terms.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Spinner position 0 counts as no gender chosen, so with Google+ Next starts disabled
        // until another entry is picked. Without Google+ the gender and checkbox rows are simply
        // hidden.
        if (!mSession.mUserSelectedGooglePlus) {
            findViewById(R.id.gender).setVisibility(View.GONE);
            findViewById(R.id.agree_personalized_content).setVisibility(View.GONE);
        } else {
            mNextButton.setEnabled(mGenderSpinner.getSelectedItemPosition() != 0);
        }

        if (!mSession.mCreatingAccount) {
            // Web history is only shown on account creation
            findViewById(R.id.web_history).setVisibility(View.GONE);
        }
    }

    @Override
    public void start() {
        super.start();
        // Stored as "1" or "0" whether or not the checkbox was visible.
        final CheckBox webHist =
                (CheckBox) findViewById(R.id.agree_personalized_content);
        mSession.mUserData.put(
                BackendStub.Key.AGREE_WEB_HISTORY.getWire(),
                webHist.isChecked() ? "1" : "0");

        // Each position maps to a wire value one lower; for example, position 2 stores "1".
        // Position 0 stores nothing, so any GENDER entry already in mUserData is left in place.
        switch (mGenderSpinner.getSelectedItemPosition()) {
            case 1:
                mSession.mUserData.put(GLSUser.RequestKey.GENDER.getWire(), "0");
                break;
            case 2:
                mSession.mUserData.put(GLSUser.RequestKey.GENDER.getWire(), "1");
                break;
            case 3:
                mSession.mUserData.put(GLSUser.RequestKey.GENDER.getWire(), "2");
                break;
            case 0:
            default:
                // do nothing
        }

        // Set only on this successful path, just before the result is returned.
        mSession.mTermsOfServiceShown = true;

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        // Any non-zero position enables Next, and choosing position 0 again disables it.
        mNextButton.setEnabled(position != 0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
