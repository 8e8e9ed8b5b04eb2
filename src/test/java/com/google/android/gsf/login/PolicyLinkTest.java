/*
 * Checks the clickable policy links. One test walks from addAccount through the intro to the
 * sign-in form, clicks each link in the agreement text and reads the address loaded into the
 * dialog's web view. The other resolves every AndroidPolicy with no settings given. The terms
 * address comes from a setting, while the privacy address falls back to the template.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The policy links in the screens' texts: a click shows the policy page, at the address the
 * settings give or else the template's, filled in with the phone's language and country.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyLinkTest extends Host {

    @Test
    public void signInFormLinksShowThePolicyPages() throws Exception {
        // Only the terms page gets a setting, so the privacy page must come from the template.
        setting("setup_google_tos_url", "https://www.google.com/policies/terms/");
        Response response=new Response();
        authenticator().addAccount(response, "com.google", null, null, new Bundle());
        Activity flow=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        Activity intro=next(flow);
        AfterAddAccountTest.tap(intro, R.id.next_button);
        BaseActivity form=(BaseActivity) next(AfterAddAccountTest.step(flow, intro));
        TextView agreement=form.findViewById(R.id.sign_in_agreement);
        assertEquals("By signing in you agree to the Terms of Service and the Privacy Policy.",
                agreement.getText().toString());

        click(agreement, "Privacy Policy");
        // The template is filled with the phone's language and country, which gives "en_us" here;
        // Host sets device_country to "us".
        assertEquals("http://www.google.com/intl/en_us/mobile/android/google-privacy.html",
                shownPage("Privacy Policy"));
        click(agreement, "Terms of Service");
        assertEquals("https://www.google.com/policies/terms/", shownPage("Terms of Service"));
        // The dialog opened by the last click, the terms page.
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Closing the dialog must also leave the form's mAgreementView null.
        assertNull(form.mAgreementView);
    }

    @Test
    public void everyPolicyResolvesToAPlainAddress() {
        Application app=RuntimeEnvironment.getApplication();
        for (LinkSpan.AndroidPolicy policy : LinkSpan.AndroidPolicy.values()) {
            String url=policy.getSecureUrl(app.getContentResolver(), app);
            // The pattern admits no space and no percent sign, so an address with an unfilled
            // placeholder or an escaped character fails; the url itself is the failure message.
            assertTrue(url, url.matches("http://[a-z.]+/[^ %]+"));
        }
    }

    /** Clicks the link on the given words of a text view. */
    static void click(TextView view, String words) {
        Spanned text=(Spanned) view.getText();
        // indexOf finds the first occurrence; exactly one ClickableSpan must cover the words, so
        // overlapping links fail the assertion.
        int start=text.toString().indexOf(words);
        ClickableSpan[] links=text.getSpans(start, start + words.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(view);
    }

    /** The address of the page in the policy dialog on screen, whose title is given. */
    static String shownPage(String title) {
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // The WebView's shadow records the last URL loaded into it.
        return shadowOf(find(dialog.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Searches depth-first in child order and returns the first WebView, or null when there is
     * none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i=0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web=find(((ViewGroup) view).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }
}
