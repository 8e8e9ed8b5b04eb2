package com.google.android.gsf.login;

import android.os.Bundle;

/**
 * Answers common questions about the profile the user chose to create. Next returns RESULT_OK,
 * Back RESULT_CANCELED.
 */
public class PlusFaqActivity extends BaseActivity {

    /**
     * The layout, with next_button and back_button.
     */
    protected int getContentView() {
        return R.layout.plus_faq_activity;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getContentView());
        setDefaultButton(findViewById(R.id.next_button), true);
        setBackButton(findViewById(R.id.back_button));
    }

    @Override
    public void start() {
        super.start();
        setResult(RESULT_OK);
        finish();
    }
}
