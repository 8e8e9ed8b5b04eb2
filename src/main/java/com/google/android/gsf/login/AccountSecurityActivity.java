/*
 * Collects a security question, an answer and an optional secondary email, all seeded from and
 * saved back to the shared session. Fields are restored in onCreate, and every spinner selection
 * rechecks validity, enabling the next button only while the form is valid. Field errors appear
 * only when a field loses focus, separately from the button state. start() copies the values into
 * the session and finishes with RESULT_OK.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Lets the user pick a security question and answer and a recovery email address.
 *
 */
public class AccountSecurityActivity extends BaseActivity implements View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener {

    private Spinner mSpinner;
    private EditText mAnswerEdit;
    private EditText mSecondaryEmail;
    private View mNextButton;
    private View mBackButton;
    private boolean mSecondaryEmailError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_security_activity);
        initViews();
        populateFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWidgetState();

        // On non-tablet layouts the keyboard is kept hidden, both as the window's starting input
        // state and for whichever field already has focus.
        if (!isTabletLayout()) {
            // Keep the soft keyboard hidden when the window is shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Hide the soft keyboard regardless of which views are focused.
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.content).getWindowToken(), 0);
        }
    }

    private void initViews() {
        mSecondaryEmail = (EditText) findViewById(R.id.secondary_email_edit);
        mSecondaryEmail.addTextChangedListener(this);
        mSecondaryEmail.setOnFocusChangeListener(this);
        mAnswerEdit = (EditText) findViewById(R.id.answer_edit);
        mAnswerEdit.addTextChangedListener(this);
        mAnswerEdit.setOnFocusChangeListener(this);
        setDefaultButton(mSecondaryEmail, false);
        mSpinner = (Spinner) findViewById(R.id.security_question_spinner);
        // Only on extra-large screens does this code give the spinner an adapter, built from the
        // security_questions array with a custom item layout.
        if (isXLargeScreen()) {
            mSpinner.setAdapter(new ArrayAdapter<CharSequence>(this,
                    R.layout.custom_list_item_1, android.R.id.text1,
                    getResources().getStringArray(R.array.security_questions)));
        }
        mSpinner.setOnItemSelectedListener(this);
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        if (isXLargeScreen()) {
            Compat.actionBarSetDisplayShowHomeEnabled(this, false);
            Compat.actionBarSetDisplayShowTitleEnabled(this, false);
        }
    }

    private void populateFields() {
        mSecondaryEmail.setText(mSession.mSecondaryEmail);
        String answer = mSession.mSecurityAnswer;
        String question = mSession.mSecurityQuestion;
        // -1 marks that no saved question matched.
        int questionIndex = -1;
        // try to match up the question with one of our predefined questions
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(question)) {
            for (int i = 0, count = mSpinner.getCount(); i < count; i++) {
                Object item = mSpinner.getItemAtPosition(i);
                if (question.equals(item.toString())) {
                    questionIndex = i;
                    break;
                }
            }
        }
        if (questionIndex >= 0) {
            mSpinner.setSelection(questionIndex);
            mAnswerEdit.setText(answer);
        } else {
            mSpinner.setSelection(0);
            mAnswerEdit.setText(null);
        }
    }

    @Override
    public void start() {
        // save existing data
        mSession.mSecurityAnswer = mAnswerEdit.getText().toString();
        // The answer is stored untrimmed, and the selected item's text is stored as the question.
        mSession.mSecurityQuestion = mSpinner.getSelectedItem().toString();
        mSession.mSecondaryEmail = mSecondaryEmail.getText().toString();
        setResult(RESULT_OK);
        finish();
    }

    private boolean validAnswer() {
        CharSequence text = mAnswerEdit.getText();
        // Whitespace-only text counts as blank: an answer of two spaces trims to length 0 and
        // fails.
        return !TextUtils.isEmpty(text) && text.toString().trim().length() > 0;
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        String secondaryEmail = mSecondaryEmail.getText().toString();
        // An empty secondary email is allowed; a non-empty one must pass isUsernameValid.
        boolean isSecondaryEmailValid =
                TextUtils.isEmpty(secondaryEmail) ||
                        (!TextUtils.isEmpty(secondaryEmail) && isUsernameValid(secondaryEmail));

        // Position 0 counts as no question chosen, so the first item can never make the form
        // valid.
        boolean selected = mSpinner.getSelectedItemPosition() > 0;
        boolean valid = selected && validAnswer() && isSecondaryEmailValid;

        // a question has to be selected
        mNextButton.setEnabled(valid);
        // Focusability follows the enabled state, so a disabled next button cannot take focus.
        mNextButton.setFocusable(valid);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Show field errors when a field loses focus.
        if (v == mAnswerEdit && !hasFocus && !validAnswer()) {
            mAnswerEdit.setError(getString(R.string.field_cant_be_blank));
        } else if (v == mSecondaryEmail && !hasFocus) {
            if (mSecondaryEmailError) {
                mSecondaryEmail.setError(getString(R.string.invalid_login_character));
            } else {
                String secondary = mSecondaryEmail.getText().toString();

                if (!TextUtils.isEmpty(secondary)) {
                    // Show error if addr is illegal.
                    if (!isUsernameValid(secondary)) {
                        mSecondaryEmail.setError(getString(R.string.invalid_email));
                    } else {
                        // Show error if addr is same as account addr.
                        String primary = mSession.mUsername;
                        if (secondary.equals(primary)) {
                            mSecondaryEmail.setError(getString(R.string.invalid_email_primary));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
        // Any spinner change rechecks the form, so the next button tracks the selected question.
        updateWidgetState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }
}
