/*
 * Collects an optional secondary email and an optional phone number with country for account
 * recovery, and returns them to the caller in a RESULT_OK intent. IntentBuilder writes the
 * starting values and the form mode as extras. initViews reads the same keys from those extras or
 * from the state saved by onSaveInstanceState, so a recreated screen comes back as it was. A
 * character filter, focus-loss checks and the Next handler each validate the fields.
 * updateWidgetState keeps Next disabled while the email has bad characters, both fields are empty,
 * or a field still holds a value already rejected, and handleError maps a server error code onto a
 * field error or a dialog.
 */
package com.google.android.gsf.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that collects recovery information.
 */
public class RecoveryDataActivity extends BaseActivity implements TextWatcher,
        View.OnFocusChangeListener {
    private View mNextButton;
    private View mBackButton;
    private EditText mSecondaryEmailEdit;
    private EditText mPhoneNumberEdit;
    private Spinner mCountrySpinner;

    /**
     * Which fields the form shows; it is read from the "r_detail" key and saved back by enum name
     * so that Detail.valueOf can restore it.
     */
    private Detail mDetail;
    /**
     * The raw country JSON is kept so that it can be saved and parsed again on recreation, instead
     * of saving the parsed list.
     */
    private String mCountryListJson;
    /**
     * Countries in spinner order, so index i of this list is spinner position i. It is null when
     * no JSON was given or parsing failed, and that also hides the phone field.
     */
    private List<DisplayCountry> mCountryList;
    /**
     * Set by the email input filter when the text it last filtered held a character outside its
     * allowed set, and cleared when the next filtering pass starts.
     */
    private boolean mSecondaryEmailError;

    /**
     * The last phone and email text that a check or a server error rejected. While a field still
     * equals its stored value, Next stays disabled (see hasRejectedValueInFields).
     */
    private String mBadPreviousPhoneText = null;
    private String mBadPreviousEmailText = null;

    public static IntentBuilder getIntentBuilder(Context context,
            String accountName) {
        return new IntentBuilder(context, accountName);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Saved state takes priority over the launch extras. Both use the same keys, so initViews
        // reads either one the same way.
        final Bundle bundle = (icicle == null) ? getIntent().getExtras() : icicle;
        initViews(bundle);
        initializeListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("r_detail", mDetail.name());
        outState.putString("r_secondaryEmail", mSecondaryEmailEdit.getText()
                .toString());
        outState.putString("r_phone_number", mPhoneNumberEdit.getText()
                .toString());
        outState.putString("r_country_list", mCountryListJson);
        final int pos = mCountrySpinner.getSelectedItemPosition();
        // An email-only form or an empty list leaves the spinner without a selection.
        if (mCountryList != null && pos != Spinner.INVALID_POSITION) {
            // The country is saved as its code, not its spinner position; parseCountryParams turns
            // the code back into a position when the JSON is parsed again.
            outState.putString("r_country", mCountryList.get(pos).code);
        }
    }

    /**
     * Binds the views, reads the starting values, and decides which fields to show. The email
     * field is shown unless the mode is PHONE_ONLY. The phone field and spinner are shown only
     * when a country list parsed and the mode is not EMAIL_ONLY. It ends by applying any pending
     * error and computing the Next state, so the views must be bound first.
     */
    private void initViews(Bundle bundle) {
        setContentView(R.layout.recovery_data_layout);
        mNextButton = findViewById(R.id.next_button);
        mBackButton = findViewById(R.id.back_button);
        mSecondaryEmailEdit = (EditText) findViewById(R.id.secondaryEmail);
        mPhoneNumberEdit = (EditText) findViewById(R.id.phoneNumber);
        mCountrySpinner = (Spinner) findViewById(R.id.countrySpinner);

        String detailStr = bundle.getString("r_detail");
        // A missing or empty detail means BOTH; any other string must be an exact Detail name, or
        // valueOf throws.
        mDetail = TextUtils.isEmpty(detailStr) ? Detail.BOTH : Detail
                .valueOf(detailStr);
        mCountryListJson =
                bundle.getString("r_country_list");
        final String defaultCountryCode =
                bundle.getString("r_country");
        final String initialSecondaryEmail = bundle.getString("r_secondaryEmail");
        final String initialPhoneNumber = bundle.getString("r_phone_number");
        final String initialErrorString = bundle.getString("r__error");

        // If detail type is email or phone but not both, hide
        // views for the latter respective field
        mSecondaryEmailEdit.setVisibility(View.VISIBLE);
        mCountrySpinner.setVisibility(View.VISIBLE);

        // Stays null unless the country JSON was present and parsed, and that null is what hides
        // the phone field below.
        Integer defaultCountry = null;
        try {
            final Pair<Integer, List<DisplayCountry>> countryParams =
                    parseCountryParams(mCountryListJson, defaultCountryCode);
            if (countryParams != null) {
                defaultCountry = countryParams.first;
                mCountryList = countryParams.second;
            }
        } catch (JSONException e) {
            // A malformed list, or an entry missing its code or name key, lands here and leaves
            // mCountryList null, which hides the phone field.
            Log.e("RecoveryDataActivity", "Unable to parse country list", e);
        }

        // Show the email field if necessary.
        if (mDetail != Detail.PHONE_ONLY) {
            if (initialSecondaryEmail != null) {
                mSecondaryEmailEdit.setText(initialSecondaryEmail);
            }
        } else {
            mSecondaryEmailEdit.setVisibility(View.GONE);
        }

        // Show the phone number field if necessary.
        if (defaultCountry != null && mDetail != Detail.EMAIL_ONLY) {
            initCountrySpinner(mCountryList, defaultCountry);

            // Try to get the phone #
            TelephonyManager tMgr =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM number may be empty when the SIM does not report one; it is only used to
            // prefill the field.
            String phoneFromSim = tMgr.getLine1Number();

            // A value passed in or restored wins over the SIM number, so the user's edit survives
            // recreation.
            if (initialPhoneNumber != null) {
                mPhoneNumberEdit.setText(initialPhoneNumber);
            } else if (!TextUtils.isEmpty(phoneFromSim)) {
                // Filter out a placeholder number of 0000000000.
                if (!"0000000000".equals(phoneFromSim)) {
                    mPhoneNumberEdit.setText(phoneFromSim);
                }
            }
         } else {
            mCountrySpinner.setVisibility(View.GONE);
            mPhoneNumberEdit.setVisibility(View.GONE);
        }

        // Applied after the fields are filled because handleError records the current field text
        // as rejected. Before that the text would be empty, and the storeBad*Text methods ignore
        // empty text.
        if (initialErrorString != null) {
            handleError(initialErrorString);
        }
        updateWidgetState();
    }

    private void initializeListeners() {
        setBackButton(mBackButton);

        // Next validates both fields again because a field that never lost focus was not yet
        // checked. Each validate call marks its field and returns false on bad input, which leaves
        // the screen open.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.isEnabled() && validateEmailInput()
                        && validatePhoneInput()) {
                    // The code stays empty when the form is email-only or has no countries.
                    String countryCode = "";
                    if (mCountryList != null && !mCountryList.isEmpty()
                            && mDetail != Detail.EMAIL_ONLY) {
                        // Spinner positions match mCountryList indexes because the adapter was
                        // built from this list in order.
                        int pos = mCountrySpinner.getSelectedItemPosition();
                        countryCode = mCountryList.get(pos).code;
                    }
                    final Intent intent = new Intent();
                    intent.putExtra("r_secondaryEmail", mSecondaryEmailEdit
                            .getText().toString());
                    intent.putExtra("r_phone_number", mPhoneNumberEdit.getText()
                            .toString());
                    intent.putExtra("r_country", countryCode);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        // This activity is the text watcher and focus listener for both fields, and losing focus
        // triggers the checks in onFocusChange.
        mSecondaryEmailEdit.addTextChangedListener(this);
        mSecondaryEmailEdit.setOnFocusChangeListener(this);
        mPhoneNumberEdit.addTextChangedListener(this);
        mPhoneNumberEdit.setOnFocusChangeListener(this);
        mSecondaryEmailEdit
                .setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGeneric(true) {
                    @Override
                    public void onStart() {
                        mSecondaryEmailError = false;
                    }

                    @Override
                    public void onInvalidCharacter(char c) {
                        mSecondaryEmailError = true;
                    }

                    @Override
                    public boolean isAllowed(char c) {
                        // Allowed characters are ASCII letters and digits plus @ _ - + . and the
                        // apostrophe; anything else, including non-ASCII letters, counts as
                        // invalid.
                        return '0' <= c && c <= '9' || 'a' <= c && c <= 'z'
                                || 'A' <= c && c <= 'Z' || "@_-+.'".indexOf(c) != -1;
                    }
                } });
    }

    /**
     * Checks a field only when it loses focus. For email, a bad-character flag wins over the
     * format check, and an empty email gets no error. An email failure here does not record the
     * text as rejected, unlike validateEmailInput, while the phone path does through
     * validatePhoneInput.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view == mSecondaryEmailEdit && !hasFocus) {
            if (mSecondaryEmailError) {
                mSecondaryEmailEdit.setError(getString(R.string.username_bad_chars));
            } else {
                final String secondaryEmail = mSecondaryEmailEdit.getText().toString();
                if (!TextUtils.isEmpty(secondaryEmail)) {
                    final String newSecondaryEmail = validateEmail(secondaryEmail);
                    if (newSecondaryEmail != null) {
                        // validateEmail returns its argument unchanged when it is valid, so this
                        // rewrites the same text and clears the error.
                        mSecondaryEmailEdit.setText(newSecondaryEmail);
                        mSecondaryEmailEdit.setError(null);
                    } else {
                        mSecondaryEmailEdit.setError(getString(R.string.secondary_email_bad));
                    }
                }
            }
        } else if (view == mPhoneNumberEdit && !hasFocus) {
            validatePhoneInput();
        }
    }

    /**
     * Maps a server error code to the UI. BadPhone, BadEmail and EmailSameAsPrimary mark the
     * matching field and remember its text, so Next stays off until that text changes. BadCountry
     * and any unrecognised code show a dialog instead and do not recompute the Next state.
     */
    protected void handleError(String errorString) {
        if ("BadPhone".equals(errorString)) {
            mPhoneNumberEdit.setError(getString(R.string.phone_number_bad));
            storeBadPhoneText();
        } else if ("BadEmail".equals(errorString)) {
            mSecondaryEmailEdit.setError(getString(R.string.secondary_email_bad));
            storeBadEmailText();
        } else if ("EmailSameAsPrimary".equals(errorString)) {
            mSecondaryEmailEdit.setError(
                getString(R.string.secondary_email_bad_email_same_as_primary_email));
            storeBadEmailText();
        } else if ("BadCountry".equals(errorString)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_bad_country))
                    .create();
            alertDialog.show();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_unknown))
                    .create();
            alertDialog.show();
        }
    }

    /**
     * An empty phone passes, since the phone is optional, and only non-empty text is checked with
     * isValidPhone. A failure sets the error and stores the text as rejected.
     */
    private boolean validatePhoneInput() {
        final CharSequence phoneNumberText = mPhoneNumberEdit.getText();
        if (!TextUtils.isEmpty(phoneNumberText)) {
            if (!isValidPhone(phoneNumberText.toString())) {
                mPhoneNumberEdit.setError(getString(R.string.phone_number_bad_chars));
                storeBadPhoneText();
                return false;
            } else {
                mPhoneNumberEdit.setError(null);
                return true;
            }
        }
        return true;
    }

    /**
     * An empty email passes. Otherwise a bad-character flag from the filter fails first, then a
     * null from validateEmail. On success the text is rewritten with validateEmail's result and
     * the error is cleared.
     */
    private boolean validateEmailInput() {

        // Check the secondary email address field if it contains any text
        final CharSequence secondaryEmailText = mSecondaryEmailEdit.getText();
        if (!TextUtils.isEmpty(secondaryEmailText)) {
            String newSecondaryEmail = validateEmail(secondaryEmailText.toString());

            if (mSecondaryEmailError) {
                mSecondaryEmailEdit.setError(getString(R.string.username_bad_chars));
                storeBadEmailText();
                return false;
            } else if (newSecondaryEmail == null) {
                mSecondaryEmailEdit.setError(getString(R.string.secondary_email_bad));
                storeBadEmailText();
                return false;
            } else {
                mSecondaryEmailEdit.setText(newSecondaryEmail);
                mSecondaryEmailEdit.setError(null);
                return true;
            }
        }
        return true;
    }

    @Override
    public void updateWidgetState() {
        boolean nextEnabled = true;
        CharSequence secondaryEmailText = mSecondaryEmailEdit.getText();
        boolean hasSecondaryEmail = !TextUtils.isEmpty(secondaryEmailText);

        CharSequence phoneText = mPhoneNumberEdit.getText();
        boolean hasPhone = !TextUtils.isEmpty(phoneText.toString());

        if ( mSecondaryEmailError  ||
                !(hasSecondaryEmail || hasPhone) ||
                hasRejectedValueInFields()) {
            nextEnabled = false;
        }
        mNextButton.setEnabled(nextEnabled);
        mNextButton.setFocusable(nextEnabled);
    }

    /**
     * Empty text is never stored, so clearing a field cannot make the empty value count as
     * rejected. After storing, the Next state is recomputed at once.
     */
    private void storeBadEmailText() {
        if (TextUtils.isEmpty(mSecondaryEmailEdit.getText())) {
            // Email text is now empty. Do not store it.
        } else {
            mBadPreviousEmailText = mSecondaryEmailEdit.getText().toString();
            updateWidgetState();
        }
    }

    /**
     * Follows the same rule as storeBadEmailText, for the phone field.
     */
    private void storeBadPhoneText() {
        if (TextUtils.isEmpty(mPhoneNumberEdit.getText())) {
            // Phone text is now empty. Do not store it.
        } else {
            mBadPreviousPhoneText = mPhoneNumberEdit.getText().toString();
            updateWidgetState();
        }
    }

    /**
     * Compares the current text with the last rejected text by exact string equality, so any edit
     * makes them differ. Example: with "12ab" rejected and the field now "12a", this returns
     * false.
     */
    private boolean hasRejectedValueInFields() {
        return (mBadPreviousEmailText != null
                && mBadPreviousEmailText.equals(mSecondaryEmailEdit.getText().toString()))
                || ((mBadPreviousPhoneText != null)
                    && mBadPreviousPhoneText.equals(mPhoneNumberEdit.getText().toString()));
    }

    /**
     * Accepts 1 to 128 characters, each of which must pass isValidPhoneChar. Example:
     * "(555)123-4567" passes, while "555 1234" fails on the space.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        int N = phone.length();
        if (N > 128) {
            return false;
        }

        for (int i = 0; i < N; i++) {
            char c = phone.charAt(i);
            if (!isValidPhoneChar(c)) {
                return false;
            }
        }
        return true;
    }

    private boolean isValidPhoneChar(char c) {
        // PhoneNumberUtils.isNonSeparator accepts digits and dialable characters such as + * #.
        // Parentheses and hyphens are allowed on top, but spaces and dots are not.
        return PhoneNumberUtils.isNonSeparator(c) || c == '(' || c == ')' || c == '-';
    }

    /**
     * Validates an email address.
     *
     * @param email An email address to validate.
     *
     * @return {@code email} if it has a valid domain and an '@' after at
     *             least one character, {@code null} otherwise.
     */
    private String validateEmail(String email) {
        // contains '@'?
        return validateDomainNameOnly(email).length() < 1
                || !(email.trim().indexOf('@') >= 1) ?
                null : email;
    }

    /**
     * Spinner rows show country names in list order. The selection is the index from
     * parseCountryParams, which is 0 when the default code was not found.
     */
    private void initCountrySpinner(List<DisplayCountry> countryList, Integer selection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_row,
                getCountryNameArray(countryList));
        mCountrySpinner.setAdapter(adapter);
        mCountrySpinner.setSelection(selection);
    }

    private static String[] getCountryNameArray(List<DisplayCountry> countryList) {
        String[] names = new String[countryList.size()];
        for (int i = 0; i < countryList.size(); ++i) {
            names[i] = countryList.get(i).name;
        }
        return names;
    }

    /**
     * Returns null when there is no JSON, which hides the phone field; otherwise it returns the
     * default index and the entries. Each array element must be an object with "r_country_code"
     * and "r_country_name" keys, or getJSONObject or getString throws. Example: [{code "US"},
     * {code "CA"}] with default "CA" gives position 1, and an unknown default gives 0.
     */
    private static Pair<Integer, List<DisplayCountry>> parseCountryParams(
            String countryListJson, String defaultCountryCode) throws JSONException {
        if (countryListJson == null) {
            return null;
        }
        List<DisplayCountry> result = new ArrayList<DisplayCountry>();
        JSONArray array = new JSONArray(countryListJson);
        int defaultPos = 0;
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.getJSONObject(i);
            String code = obj.getString("r_country_code");
            String name = obj.getString("r_country_name");
            if (name == null || code == null) {
                continue;
            }
            if (code.equals(defaultCountryCode)) {
                // If a code appears more than once, the last match sets the default position.
                defaultPos = i;
            }
            result.add(new DisplayCountry(name, code));
        }
        return new Pair<Integer, List<DisplayCountry>>(defaultPos, result);
    }

    /**
     * name is what the spinner shows; code is what is saved in the state and returned in the
     * result.
     */
    public static class DisplayCountry {
        // Helper class for the country spinner.
        final public String name;
        final public String code;

        public DisplayCountry(String newName, String newCode) {
            name = newName;
            code = newCode;
        }
    }

    /**
     * Form mode: EMAIL_ONLY hides the phone and country fields, PHONE_ONLY hides the email field,
     * and BOTH hides neither.
     */
    private static enum Detail {
        EMAIL_ONLY, PHONE_ONLY, BOTH
    }

    /**
     * Builds the launch intent. Each setter writes the extra key that initViews reads, and
     * setDetail needs an exact Detail name such as "EMAIL_ONLY".
     */
    public static class IntentBuilder {
        private Intent intent;

        public IntentBuilder(Context context, String accountName) {
            intent = new Intent(context, RecoveryDataActivity.class);
            // Putting the account name in a category makes intents for different accounts unequal
            // under Intent.filterEquals.
            intent.addCategory("account:" + accountName);
        }

        public void setSecondaryEmail(String secondaryEmail) {
            intent.putExtra("r_secondaryEmail", secondaryEmail);
        }

        public void setPhoneNumber(String phoneNumber) {
            intent.putExtra("r_phone_number", phoneNumber);
        }

        public void setCountryListJson(String countryListJson) {
            intent.putExtra("r_country_list", countryListJson);
        }

        public void setCountry(String country) {
            intent.putExtra("r_country", country);
        }

        public void setDetail(String detail) {
            intent.putExtra("r_detail", detail);
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
