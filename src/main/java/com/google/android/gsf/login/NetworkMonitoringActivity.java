package com.google.android.gsf.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gsf.IGoogleLoginService;

import java.util.ArrayList;

public class NetworkMonitoringActivity extends Activity implements NetworkMonitor.Callback {
    /**
     * Latest IGoogleLoginService instance that we've bound to.
     */
    private IGoogleLoginService mGls;

    /**
     * The BackendStub instance created by this Activity. This instance
     * currently does all communication with the backend.
     */
    protected BackendStub mBackendStub;

    private ArrayList<Runnable> mGlsActionQueue = new ArrayList<Runnable>();

    /**
     * The NetworkMonitor will be null after onDestroy()
     */
    private NetworkMonitor mNetworkMonitor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackendStub = new BackendStub(this);
        mNetworkMonitor = new NetworkMonitor(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mNetworkMonitor != null) {
            mNetworkMonitor.close();
            mNetworkMonitor = null;

            mBackendStub.setGls(null);
        }
    }

    @Override
    public void onNetworkDisconnected() {
        Log.w("GoogleLoginService", "Network is disconnected, which may affect account setup.");
    }

    @Override
    public void onGlsConnected(IGoogleLoginService gls) {
        mGls = gls;
        mBackendStub.setGls(gls);

        // Run any actions that were queued while the service was not yet bound.
        ArrayList<Runnable> queue = mGlsActionQueue;
        mGlsActionQueue = new ArrayList<Runnable>();
        for (Runnable r : queue) {
            r.run();
        }
    }

    @Override
    public void onNetworkConnected() {
        Log.i("GoogleLoginService", "Network is connected.");
    }

    public boolean hasNetworkConnection() {
        return (mNetworkMonitor != null) && mNetworkMonitor.isNetworkConnected();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Pass the glsOptionData along to the next activity...
        Bundle glsOptionData = getIntent().getBundleExtra("glsOptionData");
        if (glsOptionData != null) {
            intent.putExtra("glsOptionData", glsOptionData);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        // Pass the glsOptionData along to the next activity...
        Bundle glsOptionData = getIntent().getBundleExtra("glsOptionData");
        if (glsOptionData != null) {
            intent.putExtra("glsOptionData", glsOptionData);
        }
        super.startActivity(intent);
    }
}
