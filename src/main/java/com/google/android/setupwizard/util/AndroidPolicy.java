/*
 * Describes legal policy documents as parcelable records holding a title resource, a Gservices
 * key, a fallback URL template and a last-resort URL, and shows them in a dialog. getSecureUrl
 * resolves the URL by preferring the Gservices value, then the fallback, then the fail URL, and
 * then fills the %m, %s, %y and %z placeholders from the device configuration, the default locale
 * and the SIM. PolicyDialogFragment carries a policy in its arguments bundle, and PolicyDialog
 * loads the resolved URL through a GoogleWebContentHelper layout unless it is restoring saved
 * WebView state. The "savedWebView" flag links the fragment's save path to the dialog's restore
 * path.
 */
package com.google.android.setupwizard.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.common.GoogleWebContentHelper;
import com.google.android.gsf.Gservices;
import com.google.android.setupwizard.R;

import java.util.Locale;

/**
 * A policy document whose URL is looked up in Gservices, with fallback URLs.
 */
public class AndroidPolicy implements Parcelable {
    private static final String TAG = "AndroidPolicy";

    /**
     * String resource used as the dialog title; several policies share one title.
     */
    private final int mTitleResourceId;
    /**
     * Key looked up in Gservices; a non-empty value there overrides both URLs below.
     */
    private final String mGservicesProperty;
    /**
     * URL template used when Gservices has no value; it may contain placeholders that getSecureUrl
     * expands.
     */
    private final String mFallbackUrl;
    /**
     * Last-resort URL, used only when both the Gservices value and the fallback are empty.
     */
    private final String mFailUrl;

    /**
     * With default locale en_US and no mobile country code, the %y_%z template becomes
     * ".../intl/en_us/mobile/...".
     */
    public static AndroidPolicy GOOGLE_TERMS_OF_SERVICE =
            new AndroidPolicy(
                    R.string.google_tos_title,
                    "setup_google_tos_url",
                    "https://www.google.com/intl/%y_%z/mobile/android/google-tos.html",
                    "file:///android_asset/html/en_us/google-tos.html");

    /**
     * The fallback here is non-empty and final, so getSecureUrl never reaches the empty fail URL
     * for this entry.
     */
    public static AndroidPolicy GOOGLE_TERMS_OF_SERVICE_GERMANY =
            new AndroidPolicy(
                    R.string.google_tos_title,
                    "setup_google_tos_url_germany",
                    "https://accounts.google.com/TOS?loc=DE&hl=de",
                    "");

    public static AndroidPolicy GOOGLE_PRIVACY_POLICY =
            new AndroidPolicy(
                    R.string.google_privacy_title,
                    "setup_google_privacy_url",
                    "https://www.google.com/intl/%s/mobile/android/google-privacy.html",
                    "file:///android_asset/html/en_us/google-privacy.html");


    /** Germany-specific privacy policy. */
    public static AndroidPolicy GOOGLE_PRIVACY_POLICY_GERMANY =
            new AndroidPolicy(
                    R.string.google_privacy_title,
                    "setup_google_privacy_url_germany",
                    "https://accounts.google.com/TOS?loc=DE&privacy=true",
                    "");

    /** Google+ privacy policy. */
    public static AndroidPolicy GOOGLE_PLUS_PRIVACY_POLICY =
            new AndroidPolicy(
                    R.string.google_plus_privacy_title,
                    "setup_google_privacy_url",
                    "https://www.google.com/intl/%s/+/policy/",
                    "file:///android_asset/html/en_us/google-privacy.html");

    public static AndroidPolicy ANDROID_PRIVACY_POLICY =
            new AndroidPolicy(
                    R.string.android_privacy_title,
                    "setup_android_privacy_url",
                    "https://www.google.com/intl/%s/mobile/android/privacy.html",
                    "file:///android_asset/html/en_us/android-privacy.html");

    public static AndroidPolicy GOOGLE_PLAY_TOS_POLICY =
            new AndroidPolicy(
                    R.string.google_play_tos_title,
                    "setup_google_play_tos_url",
                    "https://play.google.com/intl/%y_%z/about/play-terms.html",
                    "file:///android_asset/html/en_us/google-play-tos.html");

    /**
     * These templates join language and country with a hyphen, so en_US expands to "en-us" instead
     * of "en_us".
     */
    public static AndroidPolicy CHROME_TERMS_OF_SERVICE =
            new AndroidPolicy(
                    R.string.chrome_tos_title,
                    "setup_chrome_tos_url",
                    "https://www.google.com/chrome/intl/%y-%z/eula_text.html",
                    "file:///android_asset/html/en_us/chrome-tos.html");


    public static AndroidPolicy CHROME_PRIVACY_POLICY =
            new AndroidPolicy(
                    R.string.chrome_privacy_title,
                    "setup_chrome_privacy_url",
                    "https://www.google.com/chrome/intl/%y-%z/privacy.html",
                    "file:///android_asset/html/en_us/chrome-privacy.html");



    public static AndroidPolicy BASIC_LEGAL =
            new AndroidPolicy(
                    R.string.legal_policy_title,
                    "google_setup:generic_tos_url",
                    "https://www.google.com/intl/%y_%z/mobile/android/basic/phone-legal.html",
                    "file:///android_asset/html/en_us/basic-phone-legal.html");

    /**
     * Values are stored as given; getSecureUrl calls contains on the resolved URL, so the fail URL
     * must be non-null whenever the other two sources can be empty.
     */
    public AndroidPolicy(int aTitleResourceId,
                         String aGservicesProperty,
                         String aFallbackUrl,
                         String aFailUrl) {
        mTitleResourceId = aTitleResourceId;
        mGservicesProperty = aGservicesProperty;
        mFallbackUrl = aFallbackUrl;
        mFailUrl = aFailUrl;
    }

    public int getTitleResId() {
        return mTitleResourceId;
    }

    /**
     * Resolves the URL in priority order, then expands the placeholders in a fixed sequence; each
     * expansion step runs only when its placeholder is present.
     */
    public String getSecureUrl(ContentResolver cr, Context ctx) {
        String url = Gservices.getString(cr, mGservicesProperty);
        if (TextUtils.isEmpty(url)) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, mGservicesProperty + " not in gservices, using: " + mFallbackUrl);
            }
            url = mFallbackUrl;
        }
        // Checked again because the fallback itself may be empty, as with a policy built from a
        // parcel.
        if (TextUtils.isEmpty(url)) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, mFallbackUrl + " not set, using: " + mFailUrl);
            }
            url = mFailUrl;
        }

        // Handled first because, when no mobile country code is configured, %m is rewritten to %s,
        // which the next step fills with language_country; with mcc 310 it becomes "310". If
        // reading the configuration throws, %m stays in the URL.
        if (url.contains("%m")) {
            try {
                Configuration config = new Configuration();
                Settings.System.getConfiguration(cr, config);
                if (config.mcc != 0) {
                    url = url.replace("%m", Integer.toString(config.mcc));
                } else {
                    url = url.replace("%m", "%s");
                }
            } catch (Exception e) { /*Ignore*/}
        }

        if (url.contains("%s")) {
            Locale locale = Locale.getDefault();
            // Language keeps its case while the country is lowercased, so Locale en_US gives
            // "en_us"; a locale with no country gives "en_".
            String languageAndCountry = locale.getLanguage() + "_" + locale.getCountry().toLowerCase();
            url = url.replace("%s", languageAndCountry);
        }

        if (url.contains("%y")) {
            url = url.replace("%y", Locale.getDefault().getLanguage());
        }

        if (url.contains("%z")) {
            // Any exception while reading the telephony service or configuration leaves %z
            // unexpanded.
            try {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(
                        Context.TELEPHONY_SERVICE);
                Configuration config = new Configuration();
                Settings.System.getConfiguration(cr, config);
                // The SIM country is used only when the telephony service exists and the
                // configuration reports a non-zero mobile country code; otherwise the locale
                // country is used.
                if (tm != null && config.mcc != 0) {
                    String code = tm.getSimCountryIso();
                    if (TextUtils.isEmpty(code)) {
                        // Default to the US when the SIM reports no country
                        code = "us";
                    }
                    url = url.replace("%z", code);
                } else {
                    url = url.replace("%z", Locale.getDefault().getCountry().toLowerCase());
                }
            } catch (Exception e) { /*Ignore*/}
        }

        return url;
    }

    /**
     * Returns the URL shown to the user; currently the same as the secure URL.
     */
    public String getPrettyUrl(ContentResolver cr, Context ctx) {
        return getSecureUrl(cr, ctx);
    }

    public static class PolicyDialogFragment extends DialogFragment {

        /**
         * The "policy" key must match the one onCreateDialog reads back.
         */
        public static PolicyDialogFragment newInstance(AndroidPolicy policy) {
            Bundle args = new Bundle();
            args.putParcelable("policy", policy);

            PolicyDialogFragment fragment = new PolicyDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Assumes the dialog exists; its WebView state is written into the same bundle that
            // onCreateDialog later receives.
            PolicyDialog policyDialog = (PolicyDialog) getDialog();
            policyDialog.saveState(outState);
            super.onSaveInstanceState(outState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            AndroidPolicy policy = args.getParcelable("policy");
            // Passing savedInstanceState lets the dialog restore the page instead of loading the
            // URL again.
            return new PolicyDialog(getActivity(), policy, savedInstanceState);
        }

    }

    private static class PolicyDialog extends AlertDialog {
        /**
         * Owns the layout set as the dialog view and is the first to get key events.
         */
        private final GoogleWebContentHelper mHelper;

        public PolicyDialog(Context ctx, AndroidPolicy policy, Bundle savedInstanceState) {
            super(ctx);
            ContentResolver cr = ctx.getContentResolver();

            mHelper = new GoogleWebContentHelper(ctx);
            // Stays true unless saved state shows a WebView was stored, so a fresh dialog or one
            // saved without a WebView reloads the URL.
            boolean requestedLoad = true;
            if (savedInstanceState != null) {
                boolean hasWebView = savedInstanceState.getBoolean("savedWebView");
                if (hasWebView) {
                    // Looks up the WebView among the helper layout's direct children; if none is
                    // found, the state is not restored but no reload is requested either.
                    WebView webView = getWebView();
                    if (webView != null) {
                        webView.restoreState(savedInstanceState);
                    }
                    requestedLoad = false;
                }
            }
            if (requestedLoad) {
                mHelper.setUrls(
                            policy.getSecureUrl(cr, ctx),
                            policy.getPrettyUrl(cr, ctx))
                    .setUnsuccessfulMessage(
                            ctx.getString(isWifiOnlyBuild()
                                        ? R.string.policy_loading_no_wifi
                                        : R.string.policy_error_check_error))
                    .loadUrl();
            }

            setTitle(policy.getTitleResId());

            // The OK button cancels the dialog, so cancel listeners run as well as dismissal.
            setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(R.string.policy_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            // The helper's layout becomes the dialog body; the same layout is searched by
            // getWebView.
            setView(mHelper.getLayout());
        }

        private WebView getWebView() {
            ViewGroup layout = mHelper.getLayout();
            // Only direct children are checked, so a WebView nested deeper returns null.
            for (int i = 0; i < layout.getChildCount(); i++) {
              View view = layout.getChildAt(i);
              if (view instanceof WebView) {
                return (WebView) view;
              }
            }
            return null;
          }

        public void saveState(Bundle outState) {
            WebView webView = getWebView();
            if (webView != null) {
                // The flag is written only when a WebView is found, which tells the constructor to
                // restore rather than reload.
                outState.putBoolean("savedWebView", true);
                webView.saveState(outState);
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // If the helper consumes the event, the dialog's default key handling is skipped.
            return mHelper.handleKey(event) || super.dispatchKeyEvent(event);
        }

        private static boolean isWifiOnlyBuild() {
            // Defaults to null, so a device without the property is treated as not wifi-only.
            String carrier = SystemProperties.get("ro.carrier", null);
            return "wifi-only".equals(carrier);
        }

    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in createFromParcel exactly, or values land in the
        // wrong fields.
        dest.writeInt(mTitleResourceId);
        dest.writeString(mGservicesProperty);
        dest.writeString(mFallbackUrl);
        dest.writeString(mFailUrl);
    }

    public static final Parcelable.Creator<AndroidPolicy> CREATOR =
            new Parcelable.Creator<AndroidPolicy>() {
        @Override
        public AndroidPolicy createFromParcel(Parcel source) {
            // Reads the title id, then the key, fallback and fail URL, mirroring writeToParcel.
            int titleResId = source.readInt();
            String gservicesProperty = source.readString();
            String fallbackUrl = source.readString();
            String failUrl = source.readString();
            return new AndroidPolicy(titleResId, gservicesProperty, fallbackUrl, failUrl);
        }

        @Override
        public AndroidPolicy[] newArray(int size) {
            return new AndroidPolicy[size];
        }
    };
}
