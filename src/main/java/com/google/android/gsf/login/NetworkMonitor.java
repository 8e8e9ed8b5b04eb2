/*
 * Tracks three conditions: a connected active network, a completed check-in and a bound login
 * service. It tells its Callback when all three together become true or stop being true.
 * Broadcasts refresh the network and check-in flags, the service connection sets or clears the
 * service, and each path then calls onStateChanged, which reports only transitions. The
 * constructor registers and binds at once, so close must be called to unregister and unbind; after
 * close, no further callbacks are made.
 */
package com.google.android.gsf.login;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gsf.GoogleLoginServiceConstants;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.IGoogleLoginService;

/**
 * Monitors the state of the network and G check-in, for SetupWizard to
 * determine if it can perform a network-based operation when it launches.
 */
public class NetworkMonitor {
    private static final boolean LOCAL_LOGV = Log.isLoggable("NetworkMonitor", Log.VERBOSE);

    public interface Callback {
        public void onGlsConnected(IGoogleLoginService gls);
        public void onNetworkConnected();
        public void onNetworkDisconnected();
    }

    private Context mContext = null;
    private Callback mCallback = null;
    private IGoogleLoginService mLoginService = null;

    /**
     * Starts false and changes only when a broadcast is received.
     */
    private boolean mNetworkConnected = false;
    private boolean mCheckinSucceeded = false;
    /**
     * Starts false, so an all-false first state is never reported as a disconnection; only a first
     * true state triggers a callback.
     */
    private boolean mLastReported = false;

    public NetworkMonitor(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;

        if (LOCAL_LOGV) Log.v("NetworkMonitor", "Starting NetworkMonitor");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.google.gservices.intent.action.GSERVICES_CHANGED");
        context.registerReceiver(mBroadcastReceiver, filter);
        context.bindService(GoogleLoginServiceConstants.SERVICE_INTENT, mServiceConnection,
                Context.BIND_AUTO_CREATE);

        // Report the initial state we naively derived, to the next loop,
        //  after our constructor completes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the Looper of the thread that built the monitor; if close ran first,
                // mCallback is null and nothing is reported.
                onStateChanged();
            }
        });
    }

    public void close() {
        // The null check makes a second close do nothing; clearing mCallback stops later
        // broadcasts or service events from reporting.
        if (mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mContext.unbindService(mServiceConnection);
            mContext = null;
            mCallback = null;
            if (LOCAL_LOGV) Log.v("NetworkMonitor", "Stopped NetworkMonitor");
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOCAL_LOGV) Log.v("NetworkMonitor", intent.toString());

            // Is there an active network we can potentially talk to?
            final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                final NetworkInfo ni = cm.getActiveNetworkInfo();
                // No active network, or one not yet connected, counts as down.
                mNetworkConnected = (ni != null) && ni.isConnected();
            }

            // Has this (or any other baseband App) performed a checkin?
            if (!mCheckinSucceeded) {
                // Once a non-empty digest is seen, check-in success latches and Gservices is not
                // read again.
                final String digest = Gservices.getString(context.getContentResolver(), "digest");
                mCheckinSucceeded = (digest != null) && (digest.length() > 0);
            }

            onStateChanged();
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (LOCAL_LOGV) Log.v("NetworkMonitor", "GLS onServiceConnected");
            mLoginService = IGoogleLoginService.Stub.asInterface(service);
            if (mCallback != null) {
                // Called on every bind, including a rebind after a disconnect, before the combined
                // state is checked again.
                mCallback.onGlsConnected(mLoginService);
            }
            onStateChanged();
        }

        public void onServiceDisconnected(ComponentName name) {
            if (LOCAL_LOGV) Log.v("NetworkMonitor", "GLS onServiceDisconnected");
            mLoginService = null;
            onStateChanged();
        }
    };

    private void onStateChanged() {
        if (LOCAL_LOGV) Log.v("NetworkMonitor",
                "Network is "
                + (mNetworkConnected ? "UP" : "DOWN")
                + ", Checkin "
                + (mCheckinSucceeded ? "HAS" : "has NOT")
                + " succeeded, GLS "
                + (mLoginService != null  ? "IS" : "is NOT")
                + " connected");

        // For example, with the network up and check-in done but the service unbound, the result
        // is false; if the last report was also false, nothing is sent.
        final boolean connected = (mNetworkConnected
                && mCheckinSucceeded && mLoginService != null);

        // Report to the Activity, at most once per actual state change.
        if (connected == mLastReported || mCallback == null) return;

        mLastReported = connected;
        if (connected) {
            if (LOCAL_LOGV) Log.v("NetworkMonitor", "Reporting network CONNECTED");
            mCallback.onNetworkConnected();
        } else {
            if (LOCAL_LOGV) Log.v("NetworkMonitor", "Reporting network DISCONNECTED");
            mCallback.onNetworkDisconnected();
        }
    }

    /**
     * Reflects only the network flag, not check-in or service state, and stays false until the
     * first broadcast arrives.
     */
    public boolean isNetworkConnected() {
        return mNetworkConnected;
    }
}
