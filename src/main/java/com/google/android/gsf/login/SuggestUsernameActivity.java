package com.google.android.gsf.login;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GLSUser;

import java.util.Arrays;

/**
 * Shown when the chosen username is taken: says why and offers the server's suggestions
 * (user data "suggestions"). Picking a suggestion returns RESULT_OK, since the server offered it
 * as free; another typed name returns 2 so that it is checked again. Either way the validated
 * name goes to mSession.mUsername. Back returns RESULT_CANCELED.
 */
public class SuggestUsernameActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {
    private EditText mUsernameEdit;
    private String[] mSuggestions;

    /**
     * The layout; it must hold message, suggestions, username_edit, next_button, back_button.
     */
    protected int getContentView() {
        return R.layout.suggest_username_activity;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getContentView());
        initViews();
    }

    protected void initViews() {
        mSuggestions = (String[]) mUserData.get(BackendStub.Key.SUGGESTIONS.getWire());
        if (mSuggestions == null) mSuggestions = new String[0];
        ListView suggestions = (ListView) findViewById(R.id.suggestions);
        suggestions.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mSuggestions));
        suggestions.setOnItemClickListener(this);

        int reason = mSession.mError == GLSUser.Status.NETWORK_ERROR
                ? R.string.no_network_help : BackendStub.Detail.defaultMessageId();
        try {
            reason = BackendStub.Detail.valueOf(
                    (String) mUserData.get(BackendStub.Key.DETAIL.getWire())).getMessageId();
        } catch (RuntimeException e) {
            // No detail, or one this screen doesn't know.
        }
        ((TextView) findViewById(R.id.message)).setText(reason);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameEdit.setText(BackendStub.usernameOnly(mSession.mUsername));
        setDefaultButton(findViewById(R.id.next_button), true);
        setBackButton(findViewById(R.id.back_button));
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mUsernameEdit.setText(mSuggestions[position]);
        start();
    }

    @Override
    public void start() {
        super.start();
        String username = mUsernameEdit.getText().toString();
        String validatedUsername = validateUsername(username);
        if (validatedUsername == null) {
            mUsernameEdit.setError(getText(R.string.invalid_username));
            return;
        }
        mSession.mUsername = validatedUsername;
        setResult(Arrays.asList(mSuggestions).contains(username) ? RESULT_OK : 2);
        finish();
    }
}
