/*
 * Shows the account name, the requested scopes and the apps that share the caller's UID, then
 * records whether the user allows or denies them. onCreate reads mSession and mService from
 * BaseActivity. It cancels early when the user, the service or the caller's packages are missing,
 * and otherwise fills two LinearLayouts with inflated rows. onClick stores "1" or "0" through
 * mGlsUser for the service and calling UID, clears the pending permission notification, and
 * finishes.
 */
package com.google.android.gsf.loginservice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gsf.login.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user whether the calling packages may use the credentials of the account
 * in the current session, and stores the answer.
 */
public class GrantCredentialsPermissionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate before any row is inflated; newPackageView and newScopeView rely on it being
     * non-null.
     */
    protected LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.grant_permissions_header_text);
        setContentView(R.layout.grant_credentials_permission);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final PackageManager pm = getPackageManager();

        // Several packages can share one UID, so every one of them is listed; a null array cancels
        // the activity.
        final String[] packages = pm.getPackagesForUid(mSession.mCallingUID);
        if (((mSession.mUsername == null) || (mService == null) || (packages == null)) ) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        final String glsLabel = getString(R.string.gls_label);
        // if we have no requested scopes, use the service label
        List<String> scopes = (mSession == null) ? null : mSession.mPermission;
        // With no requested scopes, one row is shown: the service's auth token label, or the raw
        // service name when no label is found. For example, an empty mPermission and a null label
        // for service S give a single row reading S.
        if (scopes == null || scopes.size() == 0) {
            scopes = new ArrayList<String>();
            String scopeLabel = GoogleLoginService.getAuthTokenLabel(this, mService);
            if (scopeLabel == null) scopeLabel = mService;
            scopes.add(scopeLabel);
        }

        LinearLayout scopesListView = (LinearLayout) findViewById(R.id.scopes_list);
        for (String scope : scopes) {
            scopesListView.addView(newScopeView(scope));
        }
        LinearLayout packagesListView = (LinearLayout) findViewById(R.id.packages_list);
        // A failed label lookup falls back to the package name, so the row still appears.
        for (String pkg : packages) {
            String packageLabel;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                packageLabel = pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException nnfe) {
                packageLabel = pkg;
            }
            packagesListView.addView(newPackageView(packageLabel));
        }

        ((TextView) findViewById(R.id.account_name))
            .setText(mSession.mUsername);

        findViewById(R.id.allow_button).setOnClickListener(this);
        findViewById(R.id.deny_button).setOnClickListener(this);
    }


    private View newPackageView(String packageLabel) {
        // Inflated with no parent, so the LinearLayout's addView supplies the layout params.
        View view = mInflater.inflate(R.layout.permissions_package_list_item, null);
        ((TextView) view.findViewById(R.id.package_label)).setText(packageLabel);
        return view;
    }

    private View newScopeView(String scopeLabel) {
        View view = mInflater.inflate(R.layout.permissions_scope_list_item, null);
        ((TextView) view.findViewById(R.id.scope_label)).setText(scopeLabel);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Cleared first, so the requested scopes no longer sit in the session after either choice.
        mSession.mPermission = null;

        // Both branches store the answer keyed by service and calling UID, then cancel the
        // notification for this user and UID. Any other view id skips both and finishes with
        // whatever result was set before.
        switch (v.getId()) {
            case R.id.deny_button: {
                mGlsUser.setStoredPermission(mService, mSession.mCallingUID, "0",
                        mSession.mAccountManagerOptions);
                GoogleLoginService.cancelPermissionNotification(this, mSession.mUsername,
                        mSession.mCallingUID);
                setResult(Activity.RESULT_CANCELED);
                break;
            }
            case R.id.allow_button: {
                mGlsUser.setStoredPermission(mService, mSession.mCallingUID, "1",
                        mSession.mAccountManagerOptions);
                GoogleLoginService.cancelPermissionNotification(this, mSession.mUsername,
                        mSession.mCallingUID);
                // Only the allow path reports the retry result, and it does so before RESULT_OK is
                // set.
                accountAuthenticatorRetryResult();
                setResult(Activity.RESULT_OK);
                break;
            }
        }
        // Runs for every click, so the screen never stays open after a choice.
        finish();
    }
}
