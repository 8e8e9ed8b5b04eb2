/*
 * Collects a first and last name, checks them as the user types, and saves them into the session's
 * user data and through ProfileHelper.updateMeContactWith. Saving runs two background tasks
 * together: the profile update and a one-second minimum wait. Each task increments a shared
 * counter when it finishes, and only when both have finished does finishProgress act. It then
 * either returns OK or, if the user chose Google+, starts a name check. A failed check leads to a
 * bad-name screen and then a retry layout. The fields are prefilled from intent extras or stored
 * user data, and a suppress flag saves those prefilled names without waiting for input.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity for setting first and last name.
 */
public class NameActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private ProgressBar mProgressBar;
    private View mContents, mButtons;
    private TextView mTitle, mMessage;
    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;
    private View mNextButton, mSkipButton, mBackButton, mNextButton2;

    /**
     * Set when the bad-name screen returns anything but OK; it swaps in the retry button row and
     * is kept across recreation through the saved instance state.
     */
    private boolean mRetryMode;

    /**
     * Read from the "nameType" extra with default 0; it picks the title and message text and how
     * many name parts updateWidgetState requires.
     */
    private int mNameType;
    /**
     * When true, the screen saves the prefilled names at once instead of waiting for input; an
     * intent extra takes precedence over the session value.
     */
    private boolean mSuppressNameCheck;

    /**
     * Looks up the views and wires listeners and texts; it runs again when retry mode is entered,
     * so the visible button set matches mRetryMode.
     */
    private void initViews() {
        mTitle = (TextView) findViewById(R.id.title);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mContents = findViewById(R.id.bottom_scroll_view);
        mButtons = findViewById(R.id.buttons);
        mMessage = (TextView) findViewById(R.id.message);
        mFirstNameEdit = (EditText) findViewById(R.id.first_name_edit);
        mFirstNameEdit.addTextChangedListener(new MyTextWatcher(mFirstNameEdit));
        mFirstNameEdit.setOnFocusChangeListener(this);
        mLastNameEdit = (EditText) findViewById(R.id.last_name_edit);
        mLastNameEdit.addTextChangedListener(new MyTextWatcher(mLastNameEdit));
        mLastNameEdit.setOnFocusChangeListener(this);

        final TextView title = (TextView) findViewById(R.id.title);

        // customize based on name type
        if (mNameType == 2) {
            mMessage.setText(R.string.name_text_local);
        } else if (mNameType == 1) {
            title.setText(R.string.name_title_local);
            mMessage.setText(R.string.name_text_local);
        } else {
            if (mSession.mUserSelectedGooglePlus) {
                title.setText(R.string.name_title_plus);
            }
        }

        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mNextButton2 = findViewById(R.id.next_button2);
        mNextButton2.setOnClickListener(this);
        mSkipButton = findViewById(R.id.skip_button);
        mSkipButton.setOnClickListener(this);
        mBackButton = findViewById(R.id.back_button);
        // A true "noBack" extra hides the back button instead of wiring it.
        if (getIntent().getBooleanExtra("noBack", false)) {
            mBackButton.setVisibility(View.GONE);
        } else {
            setBackButton(mBackButton);
        }

        // Retry mode undoes showFullSavingUi: it hides the progress bar, re-enables every control
        // that method disabled, and makes the second next button the default in place of the
        // first.
        if (mRetryMode) {
            mMessage.setVisibility(View.GONE);
            findViewById(R.id.standard_buttons).setVisibility(View.GONE);
            findViewById(R.id.retry_buttons).setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mFirstNameEdit.setEnabled(true);
            mLastNameEdit.setEnabled(true);
            mNextButton2.setEnabled(true);
            mSkipButton.setEnabled(true);
            mBackButton.setEnabled(true);
            setDefaultButton(mNextButton2, true);
        } else {
            setDefaultButton(mNextButton, true);
        }

        setDefaultButton(mLastNameEdit, false);
    }

    /**
     * Each name comes from the intent extra when one is present, otherwise from the stored user
     * data under the same wire key, so a caller can override what is stored. Setting the text
     * fires the text watchers, which check the prefilled values.
     */
    private void populateFieldsAndCheckForExistingNames() {
        final Intent intent = getIntent();
        String firstName;
        if (intent.hasExtra(BackendStub.Key.FIRST_NAME.getWire())) {
            firstName = intent.getStringExtra(BackendStub.Key.FIRST_NAME.getWire());
        } else {
            firstName = (String) getUserData().get(BackendStub.Key.FIRST_NAME.getWire());
        }
        String lastName;
        if (intent.hasExtra(BackendStub.Key.LAST_NAME.getWire())) {
            lastName = intent.getStringExtra(BackendStub.Key.LAST_NAME.getWire());
        } else {
            lastName = (String) getUserData().get(BackendStub.Key.LAST_NAME.getWire());
        }
        mFirstNameEdit.setText(firstName);
        mLastNameEdit.setText(lastName);
        mSession.mShownName = true;

        // With the check suppressed, the form is hidden and the prefilled names are saved with no
        // user action.
        if (mSuppressNameCheck) {
            showEmptySavingUi();
            startWithName(firstName, lastName);
        }
    }

    /**
     * Stores the names in the user data, then starts both tasks. The order in which they finish
     * does not matter, since finishProgress waits until the shared counter reaches 2.
     */
    private void startWithName(String first, String last) {
        super.start();
        getUserData().put(BackendStub.Key.FIRST_NAME.getWire(), first);
        getUserData().put(BackendStub.Key.LAST_NAME.getWire(), last);
        // Neither task alone is enough: whichever finishes first leaves the counter at 1 and only
        // the second brings it to 2, so the progress stays up for at least one second.
        new MinWaitAsyncTask().execute(1000L);
        new UpdateProfileAsyncTask().execute(first, last);
    }

    @Override
    public void start() {
        showFullSavingUi();
        startWithName(mFirstNameEdit.getText().toString(), mLastNameEdit.getText().toString());
    }

    /**
     * Used when the check is suppressed: only the progress bar and a progress title remain, and
     * the fields and buttons are hidden.
     */
    private void showEmptySavingUi() {
        mTitle.setText(getString(R.string.name_progress_title));
        mProgressBar.setVisibility(View.VISIBLE);
        mContents.setVisibility(View.GONE);
        mButtons.setVisibility(View.GONE);
    }

    /**
     * Keeps the form visible but disables every input and button while the tasks run; retry mode
     * re-enables them.
     */
    private void showFullSavingUi() {
        mProgressBar.setVisibility(View.VISIBLE);
        mFirstNameEdit.setEnabled(false);
        mLastNameEdit.setEnabled(false);
        mNextButton.setEnabled(false);
        mNextButton2.setEnabled(false);
        mSkipButton.setEnabled(false);
        mBackButton.setEnabled(false);
    }

    public void onClick(View v) {
        if (v == mNextButton || v == mNextButton2) {
            start();
        }
        // Skip returns 2 without saving anything; 1 would end the callers' whole flow.
        if (v == mSkipButton) {
            setResult(RESULT_FIRST_USER + 1);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1030 == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode != RESULT_CANCELED) {
                startSessionActivityForResult(new Intent(this, BadNameActivity.class),
                        1031);
            }
        } else if (1031 == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode);
                finish();
            } else {
                mRetryMode = true;
                initViews();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        mNameType = intent.getIntExtra("nameType", 0);

        if (intent.hasExtra("suppressNameCheck")) {
            mSuppressNameCheck = intent.getBooleanExtra("suppressNameCheck", false);
        } else {
            mSuppressNameCheck = mSession.mSuppressNameCheck;
        }

        // Both layouts must supply every view id that initViews looks up; the choice only changes
        // the order of the two fields.
        setContentView(shouldDisplayLastNameFirst() ?
                R.layout.name_activity_lastfirst : R.layout.name_activity);
        initViews();
        populateFieldsAndCheckForExistingNames();
        // Runs last, so the next buttons reflect the prefilled values and the name type.
        updateWidgetState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, by which time initViews has already been called, so retry mode
        // sets the views up again.
        mRetryMode = savedInstanceState.getBoolean("retryMode", false);
        if (mRetryMode) {
            initViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("retryMode", mRetryMode);
    }

    /**
     * Counts finished save tasks. finishProgress acts at 2 and replaces the counter with a fresh
     * one before starting the name check, so a later save counts from 0 again.
     */
    private volatile AtomicInteger mTaskCounter = new AtomicInteger(0);

    private class UpdateProfileAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Expects exactly the first and last name; any other count skips the update but still
            // counts as finished.
            if (params.length == 2) {
                String first = params[0];
                String last = params[1];

                ProfileHelper.updateMeContactWith(
                        first, last, null, getContentResolver());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the update, so finishProgress can touch the views and
            // start activities.
            mTaskCounter.incrementAndGet();
            finishProgress();
        }
    }

    private class MinWaitAsyncTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            // The argument is the wait in milliseconds; an interrupt ends the wait early and the
            // task still counts as finished.
            if (params.length == 1) {
                try {
                    Thread.sleep(params[0]);
                } catch (InterruptedException ignore) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mTaskCounter.incrementAndGet();
            finishProgress();
        }
    }

    private class MyTextWatcher implements TextWatcher {
        private EditText mEditCtrl;

        MyTextWatcher(EditText editCtrl) {
            mEditCtrl = editCtrl;
        }

        public void afterTextChanged(Editable s) {
            updateWidgetState();
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        /**
         * A non-empty value with no visible character, such as "   ", gets the blank error. An
         * empty field gets none, so required parts are enforced by updateWidgetState instead.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String err = null;
            if (!TextUtils.isEmpty(s) && !TextUtils.isGraphic(s)) {
                err = getString(R.string.cant_be_blank);
            }
            mEditCtrl.setError(err);
            updateWidgetState();
        }
    }

    /**
     * Runs the same blank check when a field loses focus, so the error shows even if the field was
     * not edited.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mFirstNameEdit && !hasFocus) {
            String err = null;
            CharSequence firstName = mFirstNameEdit.getText();
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isGraphic(firstName)) {
                err = getString(R.string.cant_be_blank);
            }
            mFirstNameEdit.setError(err);
        } else if (v == mLastNameEdit && !hasFocus) {
            String err = null;
            CharSequence last = mLastNameEdit.getText();
            if (!TextUtils.isEmpty(last) && !TextUtils.isGraphic(last)) {
                err = getString(R.string.cant_be_blank);
            }
            mLastNameEdit.setError(err);
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        boolean canNext = mFirstNameEdit.getError() == null && mLastNameEdit.getError() == null;
        if (canNext) {
            boolean hasFirst = TextUtils.isGraphic(mFirstNameEdit.getText());
            boolean hasLast = TextUtils.isGraphic(mLastNameEdit.getText());
            // Name type 0 needs both name parts.
            if (mNameType == 0) {
                canNext = hasFirst && hasLast;
            }
            // Name type 2 needs at least one name part.
            if (mNameType == 2) {
                canNext = hasFirst || hasLast;
            }
        }

        mNextButton.setEnabled(canNext);
        mNextButton2.setEnabled(canNext);
    }

    /**
     * Acts only once both tasks have reported. With Google+ chosen it starts the name check, whose
     * result comes back under 1030; otherwise it ends with OK.
     */
    private void finishProgress() {
        if (mTaskCounter.intValue() >= 2) {
            if (mSession.mUserSelectedGooglePlus) {
                mTaskCounter = new AtomicInteger(0);
                startSessionActivityForResult(
                        new Intent(this, NameCheckTask.class),
                        1030);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
