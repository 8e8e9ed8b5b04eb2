/*
 * Shows a screen with a title and a message, passed as string resource ids in the "title_id" and
 * "msg_id" extras, and a back button that closes it. Other screens call linkifyAndSetText to turn
 * annotated parts of their own resource text into links. A tap on such a link runs
 * LearnMoreLinkSpan.onClick, which starts this activity with the two ids it was built with.
 * onCreate then reads those extras back.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LearnMoreActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int titleId = intent.getIntExtra("title_id", -1);
        // -1 is the default when the extra is absent, so a missing title closes the activity
        // before any layout is inflated.
        if (titleId == -1) {
            Log.e("GLSActivity", "LearnMoreActivity.onCreate(): no title passed; exiting");
            finish();
            return;
        }
        int msgId = intent.getIntExtra("msg_id", -1);
        // The message id is checked the same way, so both extras must be present for the screen to
        // show.
        if (msgId == -1) {
            Log.e("GLSActivity", "LearnMoreActivity.onCreate(): no msg passed; exiting");
            finish();
            return;
        }

        setContentView(R.layout.learn_more_activity);

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(titleId);
        tv = (TextView) findViewById(R.id.msg);
        tv.setText(msgId);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Static, so it holds only the explicit parent reference and not an outer LearnMoreActivity;
     * every link made by one call carries the same title and message ids.
     */
    static private class LearnMoreLinkSpan extends ClickableSpan {
        private BaseActivity mParent;
        private int mTitleId;
        private int mMsgId;

        LearnMoreLinkSpan(BaseActivity parent, int titleId, int msgId) {
            mParent = parent;
            mTitleId = titleId;
            mMsgId = msgId;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(mParent, LearnMoreActivity.class);
            intent.putExtra("title_id", mTitleId);
            intent.putExtra("msg_id", mMsgId);
            mParent.startActivity(intent);
        }
    }

    /**
     * Sets the text with the given textId on the given text view, turning
     * every annotated part of it into a clickable link to the
     * LearnMoreActivity with the given title and msg (which will thus be
     * displayed when the user clicks on the link).
     */
    protected static void linkifyAndSetText(
            BaseActivity activity, TextView textView, int textId, int titleId, int msgId) {
        SpannableString text = new SpannableString(activity.getResources().getText(textId));
        // Annotation spans come from annotation tags in the string resource. Every one found
        // becomes a link, whatever its key or value, and all of them lead to the same title and
        // message.
        Annotation[] spans = text.getSpans(0, text.length(), Annotation.class);

        // Spans are read from text but set on this copy, which is what ends up in the view.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        for (Annotation span : spans) {
            final String value = span.getValue();
            try {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                LearnMoreLinkSpan link = new LearnMoreLinkSpan(activity, titleId, msgId);
                ssb.setSpan(link, start, end, text.getSpanFlags(link));
            } catch (NumberFormatException e) {
                Log.w("GLSActivity", "Failed to convert value '" + value + "' to a number");
            }
        }
        // Linkify.ALL also turns plain URLs, email addresses, phone numbers and map addresses in
        // the text into links. LinkMovementMethod is needed for any of the links to respond to
        // taps.
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setText(ssb);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
