/*
 * Turns annotated parts of string resources into links to policy documents, and supplies a dialog
 * that shows such a document. linkify matches each annotation whose key is "id" against the tags
 * in ANDROID_POLICIES and attaches a LinkSpan for the match. A tap on that span hands the policy
 * to the parent activity's showAgreement. WebViewDialog loads a policy's URL through
 * GoogleWebContentHelper and clears the activity's mAgreementView when it is closed or canceled.
 * AndroidPolicy resolves each URL from a Gservices setting, falling back to a built-in URL and
 * then a local asset, and fills in locale and carrier placeholders.
 */
package com.google.android.gsf.login;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.common.GoogleWebContentHelper;
import com.google.android.gsf.Gservices;

import java.util.Locale;

public class LinkSpan extends ClickableSpan {
    private BaseActivity mParent;
    private AndroidPolicy mPolicy;

    /**
     * Private, so links are only created by linkify, each bound to one policy.
     */
    private LinkSpan(BaseActivity parent, AndroidPolicy policy) {
        mParent = parent;
        mPolicy = policy;
    }

    @Override
    public void onClick(View widget) {
            // How the policy is displayed is left to the parent activity.
            mParent.showAgreement(mPolicy);
    }

    /**
     * Only policies listed here can be linked from text; linkify checks tags in this order.
     */
    private static final AndroidPolicy[] ANDROID_POLICIES = {
            AndroidPolicy.GOOGLE_TERMS_OF_SERVICE,
            AndroidPolicy.GOOGLE_PRIVACY_POLICY,
            AndroidPolicy.GOOGLE_PLUS_PRIVACY_POLICY,
            AndroidPolicy.ANDROID_PRIVACY_POLICY,
            AndroidPolicy.GOOGLE_PLAY_TOS_POLICY,
            AndroidPolicy.CHROME_TERMS_OF_SERVICE,
            AndroidPolicy.CHROME_PRIVACY_POLICY
    };

    static class WebViewDialog extends AlertDialog {
        private GoogleWebContentHelper mHelper;

        /**
         * The pretty URL passed alongside the secure one comes from getPrettyUrl, which returns
         * the same string as getSecureUrl.
         */
        protected WebViewDialog(final BaseActivity activity, AndroidPolicy policy) {
            super(activity);
            ContentResolver contentResolver = activity.getContentResolver();
            mHelper = new GoogleWebContentHelper(activity);
            mHelper
                .setUrls(policy.getSecureUrl(contentResolver, activity),
                         policy.getPrettyUrl(contentResolver, activity))
                .setUnsuccessfulMessage(
                            activity.getString(
                                    Compat.isWifiOnlyBuild()
                                        ? R.string.url_load_unsuccessful_message_wifi_only
                                        : R.string.url_load_unsuccessful_message))
                .loadUrl();
            setTitle(policy.getTitleResId());

            // The close button cancels the dialog, which also runs the cancel listener below.
            // Clearing mAgreementView in both places covers back-key cancels as well as the
            // button.
            setButton(AlertDialog.BUTTON_POSITIVE, activity.getText(R.string.close_button_label),
                    new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.mAgreementView = null;
                            dialog.cancel();
                        }
            });
            setOnCancelListener(new OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    activity.mAgreementView = null;
                }
            });
            setView(mHelper.getLayout());
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Keys go to the helper first, and only keys it does not handle reach the dialog.
            if (mHelper.handleKey(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    static CharSequence linkify(BaseActivity activity, int textId) {
        Resources res = activity.getResources();

        SpannableString text = new SpannableString(res.getText(textId));
        Annotation[] spans = text.getSpans(0, text.length(), Annotation.class);

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        for (Annotation span : spans) {
            // Annotations with any other key are left as plain text.
            if ("id".equals(span.getKey())) {
                String value = span.getValue();
                try {
                    boolean found = false;
                    int i = 0;
                    // The loop does not stop at a match, but the seven tags are all different, so
                    // at most one policy matches a value.
                    for(i = 0; i < ANDROID_POLICIES.length; i++) {
                        if(ANDROID_POLICIES[i].getTag().equals(value)) {
                            int start = text.getSpanStart(span);
                            int end = text.getSpanEnd(span);
                            LinkSpan link = new LinkSpan(activity, ANDROID_POLICIES[i]);
                            ssb.setSpan(link, start, end, text.getSpanFlags(link));
                            found = true;
                        }
                    }
                    // An unknown id is only logged, and that part of the text stays unlinked.
                    if (!found) {
                        Log.w("GLSActivity", "No such policy while creating link, id='" + value + "'");
                    }
                } catch (NumberFormatException e) {
                    Log.w("GLSActivity", "Failed to convert value '" + value + "' to a number");
                }
            }
        }

        // Returned as a CharSequence, so the caller sets the spans on its own view.
        return ssb;
    }

    /**
     * Each constant holds a title resource, the Gservices key that may override its URL, a
     * fallback URL with placeholders, a local asset URL, and the tag that annotations use to refer
     * to it.
     */
    protected enum AndroidPolicy {
        GOOGLE_TERMS_OF_SERVICE(R.string.google_terms_of_service_title,
                "setup_google_tos_url",
                "http://www.google.com/intl/%y_%z/mobile/android/google-tos.html",
                "file:///android_asset/html/en_us/google-tos.html",
                "tos"),
        GOOGLE_PRIVACY_POLICY(R.string.google_privacy_policy_title,
                "setup_google_privacy_url",
                "http://www.google.com/intl/%s/mobile/android/google-privacy.html",
                "file:///android_asset/html/en_us/google-privacy.html",
                "google_privacy"),
        /**
         * This shares its Gservices key and asset with GOOGLE_PRIVACY_POLICY, so overriding
         * setup_google_privacy_url changes both links.
         */
        GOOGLE_PLUS_PRIVACY_POLICY(R.string.google_plus_privacy_policy_title,
                "setup_google_privacy_url",
                "http://www.google.com/intl/%s/+/policy/",
                "file:///android_asset/html/en_us/google-privacy.html",
                "google_plus_privacy"),
        ANDROID_PRIVACY_POLICY(R.string.android_privacy_policy_title,
                "setup_android_privacy_url",
                "http://www.google.com/intl/%s/mobile/android/privacy.html",
                "file:///android_asset/html/en_us/android-privacy.html",
                "android_privacy"),
        GOOGLE_PLAY_TOS_POLICY(R.string.google_play_tos_title,
                "setup_google_play_tos_url",
                "http://play.google.com/intl/%y_%z/about/play-terms.html",
                "file:///android_asset/html/en_us/google-play-tos.html",
                "play_tos"),
        CHROME_TERMS_OF_SERVICE(R.string.chrome_tos_title,
                "setup_chrome_tos_url",
                "http://www.google.com/chrome/intl/%y-%z/eula_text.html",
                "file:///android_asset/html/en_us/chrome-tos.html",
                "chrome_tos"),
        CHROME_PRIVACY_POLICY(R.string.chrome_privacy_title,
                "setup_chrome_privacy_url",
                "http://www.google.com/chrome/intl/%y-%z/privacy.html",
                "file:///android_asset/html/en_us/chrome-privacy.html",
                "chrome_privacy");

        private final int mTitleResourceId;
        private final String mGservicesProperty;
        private final String mFallbackUrl;
        private final String mFailUrl;
        private String mTag;

        AndroidPolicy(int titleResourceId, String gservicesProperty, String fallbackUrl,
                String failUrl, String tag) {
            mTitleResourceId = titleResourceId;
            mGservicesProperty = gservicesProperty;
            mFallbackUrl = fallbackUrl;
            mFailUrl = failUrl;
            mTag = tag;
        }

        public int getTitleResId() {
            return mTitleResourceId;
        }

        /**
         * The placeholders are expanded in a fixed order: %m, %s, %y, then %z. For example, with
         * the default locale en_US and GOOGLE_TERMS_OF_SERVICE's fallback, %y becomes "en". If
         * there is no MCC, %z becomes the lowercased locale country "us", giving
         * .../intl/en_us/mobile/android/google-tos.html.
         */
        public String getSecureUrl(ContentResolver cr, Context context) {
            String url = Gservices.getString(cr, mGservicesProperty);
            if (TextUtils.isEmpty(url)) {
                if (Log.isLoggable("GLSActivity", Log.VERBOSE)) Log.v("GLSActivity", mGservicesProperty +
                    " not in gservices, using: " + mFallbackUrl);
                url = mFallbackUrl;
            }
            // mFailUrl, a local asset, is used when both the Gservices value and the fallback are
            // empty.
            if (TextUtils.isEmpty(url)) {
                if (Log.isLoggable("GLSActivity", Log.VERBOSE)) Log.v("GLSActivity", mFallbackUrl +
                    " not set, using: " + mFailUrl);
                url = mFailUrl;
            }
            // %m is handled before %s because, when no MCC is known, it is turned into %s for the
            // next step to expand. If reading the configuration throws, %m stays in the URL.
            if(url.contains("%m")) {
                try {
                    Configuration config = new Configuration();
                    Settings.System.getConfiguration(cr, config);

                    // An mcc of 0 means none is configured. A value of 310, for example, replaces
                    // %m with "310".
                    if(config.mcc != 0) {
                        url = url.replace("%m", Integer.toString(config.mcc));
                    } else {
                        // Replace with %s to get the more generic language specific version.
                        url = url.replace("%m", "%s");
                    }
                } catch (Exception e) {
                    // Create the url as usual.
                }
            }
            if (url.contains("%s")) {
                final Locale locale = Locale.getDefault();

                // Only the country is lowercased, so a French locale in France gives "fr_fr".
                final String languageAndCountry = locale.getLanguage() + "_" + locale.getCountry().toLowerCase();
                url = url.replace("%s", languageAndCountry);
            }
            if (url.contains("%y")) {
                url = url.replace("%y", Locale.getDefault().getLanguage());
            }
            if (url.contains("%z")) {
                try {
                    TelephonyManager telManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    Configuration config = new Configuration();
                    Settings.System.getConfiguration(cr, config);

                    // Use the SIM country when an MCC is known, else the locale's country.
                    if(telManager != null && config.mcc != 0) {
                        String countryIso = telManager.getSimCountryIso();
                        // An empty SIM country, for example with no SIM present, falls back to
                        // "us".
                        if(TextUtils.isEmpty(countryIso)) {
                            countryIso = "us";
                        }
                        url = url.replace("%z", countryIso);
                    } else {
                        url = url.replace("%z", Locale.getDefault().getCountry().toLowerCase());
                    }
                } catch (Exception e) {
                    // Create the url as usual.
                }
            }
            return url;
        }

        /**
         * This gives the same result as getSecureUrl, so both URLs handed to the helper are equal.
         */
        public String getPrettyUrl(ContentResolver contentResolver, Context context) {
            return getSecureUrl(contentResolver, context);
        }

        /**
         * Matched against the value of "id" annotations in linkify.
         */
        public String getTag() {
            return mTag;
        }
    };
}
