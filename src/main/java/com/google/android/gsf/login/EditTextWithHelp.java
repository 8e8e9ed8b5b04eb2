package com.google.android.gsf.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * An EditText field that provides the user help in free form text.  It does this by displaying the
 * help text in a PopupWindow.  Only the first time.
 */
public class EditTextWithHelp extends EditText {
    private PopupWindow mPopupWindow;
    private View mPopupView;
    private boolean mShowPopupWhenAttached;

    /**
     * Create a new EditTextWithHelp.
     * @param context the context associated with the view.
     * @param attrs the attribute set used by the View constructor.
     */
    public EditTextWithHelp(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The flag lives in the default shared preferences, so it is shared by every instance:
        // once any help popup is dismissed, none shows again.
        if (!getBoolean("has_shown_help")) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPopupView = inflater.inflate(R.layout.edit_text_hint_popup, null);
            // Defer showing the popup window until onLayout() is called.
            mShowPopupWhenAttached = true;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Cleared after the first layout so later layouts don't reopen the popup. If showPopup()
        // bailed out because of error text, it never retries.
        if (mShowPopupWhenAttached) {
            showPopup();
            mShowPopupWhenAttached = false;
        }
    }

    /** Dismiss the popup window */
    private void dismissPopup() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            // The flag is written only when an open popup is dismissed, so help that was never
            // shown appears again next time.
            putBoolean("has_shown_help", true);
            mPopupWindow = null;
        }
    }

    /** Show the popup window */
    private void showPopup() {
        if (mPopupView == null) return;
        if (!TextUtils.isEmpty(getError())) return;
        mPopupWindow = new PopupWindow(mPopupView);
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        // Right-aligns the popup over the field. Width 400 with an unmeasured popup (0) gives pw
        // 200 and xoffset 200. The y offset of -height/2 pulls it up over the lower half of the
        // field.
        int xoffset = getWidth();
        int pw = mPopupWindow.getWidth();
        if (pw == 0) {
            pw = xoffset / 2;
        }
        xoffset = xoffset - pw;
        if (xoffset < 0) {
            xoffset = 0;
        }
        mPopupWindow.showAsDropDown(this, xoffset, -getHeight()/2);
    }

    /**
     * Write the boolean to shared preferences.
     *
     * @param key the key for the boolean value in the shared preferences.
     * @param value the value to write to the shared preferences.
     */
    private void putBoolean(String key, boolean value) {
        final SharedPreferences sharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Read a boolean from shared preferences.
     *
     * @param key the key for the boolean value in the shared preferences.
     */
    private boolean getBoolean(String key) {
        final SharedPreferences sharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getBoolean(key, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissPopup();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press, touch or focus change dismisses the popup, and that marks the help as
        // shown.
        dismissPopup();
        return super.onKeyDown(keyCode, event);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismissPopup();
        return super.onTouchEvent(event);
    }

    /** {@inheritDoc} */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        dismissPopup();
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
