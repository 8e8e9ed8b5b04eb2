/*
 * Reports the sync adapters of one account that are user-visible and marked syncable to a single
 * listener, as a sorted list of SyncSettingsItem. The constructor registers for sync-settings
 * changes and then builds the list once, so the listener is called before the constructor returns.
 * Each change callback is posted to a Handler created on the constructing thread, so later updates
 * arrive on that thread's looper. destroy() unregisters the callback and stops further updates.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.login.SyncSettingsFragment.SyncSettingsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class that watches sync settings and reports the user-visible,
 * syncable sync adapters of a Google account.
 */
public class SyncSettingsObserver {
    /**
     * Listener for receiving notifications of sync settings changes.
     */
    public interface OnSyncSettingsChangedListener {
        /**
         * Receives the complete current list each time, not a difference from the previous list.
         */
        void onSyncSettingsChanged(SyncSettingsObserver observer, List<SyncSettingsItem> syncSettingsChanged);
    }

    private final Context mContext;
    private final Account mAccount;
    private final OnSyncSettingsChangedListener mOnSyncSettingsChangedListener;
    private final Object mStatusChangeListenerHandle;
    private final SyncStatusObserver mSyncStatusObserver;
    private final Handler mHandler;

    public SyncSettingsObserver(Context context, String accountName,
            OnSyncSettingsChangedListener onSyncSettingsChangedListener) {
        mContext = context;
        // The account type is fixed, so only adapters registered for that type are listed.
        mAccount = new Account(accountName, "com.google");
        mOnSyncSettingsChangedListener = onSyncSettingsChangedListener;
        mHandler = new Handler();
        mSyncStatusObserver = new SyncStatusObserver() {
            @Override
            public void onStatusChanged(int which) {
                // onStatusChanged may arrive on another thread, so posting moves the rebuild and
                // the listener call onto the Handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("GLSActivity", "Updating sync settings data...");
                        updateSyncSettingsData();
                    }
                });
            }
        };
        // The handle returned here is what destroy() needs to unregister the callback.
        mStatusChangeListenerHandle = ContentResolver
                .addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,
                        mSyncStatusObserver);
        updateSyncSettingsData();
    }

    public void destroy() {
        ContentResolver.removeStatusChangeListener(mStatusChangeListenerHandle);
    }

    /**
     * Rebuilds the list from scratch on every call rather than updating the previous one.
     */
    private void updateSyncSettingsData() {
        Map<String, SyncSettingsItem> itemsMap = new HashMap<String, SyncSettingsItem>();
        SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
        Log.d("GLSActivity", "Total sync adapters: " + syncAdapters.length);
        for (SyncAdapterType sa : syncAdapters) {
            // Account types are compared without regard to case.
            if (!sa.accountType.equalsIgnoreCase(this.mAccount.type)) {
                continue;
            }

            // getIsSyncable returns a positive value for syncable, 0 for not syncable and a
            // negative value when unknown, and only a positive value passes the check below.
            int syncState = ContentResolver.getIsSyncable(mAccount, sa.authority);

            // Only list adapters that are user-visible and syncable for this account.
            if (sa.isUserVisible() && syncState > 0) {
                // Items are keyed by authority, so two adapters with the same authority yield one
                // item, and the later one wins.
                itemsMap.put(sa.authority, new SyncSettingsItem(sa,
                        getLabelFromAuthority(sa.authority)));
            }
        }

        List<SyncSettingsItem> items = new ArrayList<SyncSettingsItem>(itemsMap.values());
        // Sorted by SyncSettingsItem's natural ordering, so the listener gets the same order on
        // each update.
        Collections.sort(items);
        mOnSyncSettingsChangedListener.onSyncSettingsChanged(this, items);
    }

    /**
     * Builds the option text from the provider's label. When the provider is not found or has no
     * label, it falls back to the raw authority.
     */
    private String getLabelFromAuthority(String authority) {
        PackageManager packageManager = mContext.getPackageManager();
        ProviderInfo pInfo = packageManager.resolveContentProvider(authority, 0);
        CharSequence label = (pInfo != null) ? pInfo.loadLabel(packageManager) : null;
        if (TextUtils.isEmpty(label)) {
            Log.e("GLSActivity", "Provider needs a label for authority '" + authority + "'");
            label = authority; // Fall back to the authority.
        }
        return mContext.getString(R.string.gls_data_sync_option, label);
    }
}
