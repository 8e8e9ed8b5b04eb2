/*
 * Shows first and last name fields prefilled from the session's user data. On Next it writes the
 * edited values back under the same wire keys, launches ChoosePasswordActivity with request code
 * 1012, and finishes itself.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

/** Verify profile info (first and last name) page. */
public class VerifyProfileActivity extends BaseActivity {

    private View mNextButton;
    private View mBackButton;

    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.verify_profile_activity);
        // Pans the window when the soft keyboard opens, so the focused name field stays in view.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        initViews();
        populateFields();
        updateWidgetState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus returns to the first name on every resume, not just the first.
        mFirstNameEdit.requestFocus();
    }

    private void initViews() {
        mFirstNameEdit = (EditText) findViewById(R.id.first_name_edit);
        mFirstNameEdit.addTextChangedListener(this);

        mLastNameEdit = (EditText) findViewById(R.id.last_name_edit);
        mLastNameEdit.addTextChangedListener(this);

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);
    }

    private void populateFields() {
        // Values are cast to String, so user data must hold strings, or nothing, under these keys.
        mFirstNameEdit.setText((String) getUserData().get(
                BackendStub.Key.FIRST_NAME.getWire()));
        mLastNameEdit.setText((String) getUserData().get(
                BackendStub.Key.LAST_NAME.getWire()));
    }

    @Override
    public void start() {
        // Both names are stored even when empty; this step does no validation before moving on.
        getUserData().put(
                BackendStub.Key.FIRST_NAME.getWire(), mFirstNameEdit.getText().toString());
        getUserData().put(
                BackendStub.Key.LAST_NAME.getWire(), mLastNameEdit.getText().toString());
        startActivityForResult(
                new Intent(this, ChoosePasswordActivity.class),
                1012);
        finish();
    }
}
