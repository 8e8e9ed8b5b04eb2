/*
 * Asks the user whether to set up account recovery and finishes with RESULT_OK for yes or result
 * code 10 for no. The message comes from a string resource whose first annotated span marks a
 * help-link range. Outside setup wizard that range becomes a link drawn without an underline;
 * inside setup wizard the text of that range is cut out of the message.
 */
package com.google.android.gsf.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * An activity that ask the user if it is okay to set up account recovery.
 */
public class RecoveryIntroActivity extends BaseActivity {
    private Button mYesButton;
    private Button mNoButton;
    private TextView mMessage;

    public static Intent getIntent(Context context) {
        return new Intent(context, RecoveryIntroActivity.class);
    }

    @Override
     protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.recovery_intro_layout);
        mYesButton = (Button) findViewById(R.id.yes_button);
        mNoButton = (Button) findViewById(R.id.no_button);
        mMessage = (TextView) findViewById(R.id.message);
        mMessage.setText(getLinkifiedMessage(false));
        // The link in the message is only clickable once LinkMovementMethod is set on the view.
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        initializeListeners();
    }

    private void initializeListeners() {
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code for skipping recovery setup
                setResult(10);
                finish();
            }
        });
    }

    /**
     * The resource text must carry at least one Annotation span, and only spans[0] is used; with
     * no span, the index access throws. The link target carries the device's language code, such
     * as "fr", as a query value.
     */
    private SpannableString getLinkifiedMessage(boolean isAfter) {
        final int resId = isAfter ? R.string.recovery_reason_after
                : R.string.recovery_reason_proceed;
        final CharSequence origText = getResources().getText(resId);
        final String helpUrl = String.format(
                "https://support.google.com/mobile/?p=accounts_recovery&hl=%s",
                Locale.getDefault().getLanguage());
        SpannableString msg = new SpannableString(origText);
        Annotation[] spans = msg.getSpans(0, msg.length(), Annotation.class);
        int start = msg.getSpanStart(spans[0]);
        int end = msg.getSpanEnd(spans[0]);
        msg.removeSpan(spans[0]);
        if (isSetupWizard()) {
            // In setup wizard the annotated characters are deleted and the message is rebuilt as
            // plain text. Example: "Why? Learn more" with "Learn more" annotated becomes "Why? ".
            msg = new SpannableString(
                    new StringBuilder(origText.subSequence(0, start))
                    .append(origText.subSequence(end, origText.length()))
                    .toString());
        } else {
            msg.setSpan(new URLSpanNoUnderline(helpUrl), start, end, 0);
        }
        return msg;
    }

    /**
     * Keeps URLSpan's click handling and link colour but turns off the underline after the parent
     * has set it.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
