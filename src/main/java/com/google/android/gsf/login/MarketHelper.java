/*
 * Decides from the Play billing service whether credit-card and offer screens apply to a login
 * session. bind connects on first use and blocks the caller up to five seconds until
 * onServiceConnected hands over the service under serviceLock; later calls reuse the cached
 * mBillingService. marketAvailable and setOffersValues both go through bind, and onDestroy
 * releases the connection.
 */
package com.google.android.gsf.login;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IBillingAccountService;
import com.google.android.gsf.loginservice.GLSUser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MarketHelper {
    Context mContext;
    ServiceConnection mServiceConnection;
    /**
     * Holds the binder interface after connect and null after disconnect; bind returns it whenever
     * it is non-null.
     */
    IBillingAccountService mBillingService;
    Lock serviceLock = new ReentrantLock();
    Condition serviceConnected = serviceLock.newCondition();

    public MarketHelper(Context ctx) {
        mContext = ctx;
    }

    public void onDestroy() {
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * True only if bind yields a service, com.android.vending is installed and some activity
     * resolves ADD_CREDIT_CARD. A missing package is caught and gives false.
     */
    public boolean marketAvailable() {
        if (bind() != null) {
            final PackageManager pm = mContext.getPackageManager();
            try {
                final ApplicationInfo info =
                        pm.getApplicationInfo("com.android.vending", 0);
                final ResolveInfo addCreditCardActivity = pm.resolveActivity(new Intent("com.android.vending.billing.ADD_CREDIT_CARD"), 0);
                return info != null && addCreditCardActivity != null;
            } catch (PackageManager.NameNotFoundException nameNotFound) {
                // Doesn't exist
                return false;
            }
        }
        return false;
    }

    /**
     * Suppression wins and the setup wizard allows. Otherwise a request is allowed only for a
     * PendingIntent targeting the Settings or Play Store package, so no PendingIntent means false.
     */
    public boolean allowCreditCard(GLSUser.GLSSession session) {
        if (session.mSuppressCreditCardRequestActivity) return false;
        if (session.mSetupWizard) return true;
        PendingIntent pi = session.mPendingIntent;
        if (pi != null) {
            String pkg = pi.getTargetPackage();
            if ("com.android.settings".equals(pkg) || "com.android.vending".equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * result_code 1 shows the offer and stores its redemption intent, and 2 hides it and keeps the
     * redeemed-offer HTML. Any other code, an unavailable service, a RemoteException or a null
     * bundle leaves mShowOffer false.
     */
    public void setOffersValues(GLSUser.GLSSession session) {
        if (!marketAvailable()) {
            Log.e("GLSUser", "Play is unavailable");
            session.mShowOffer = false;
            return;
        }
        Bundle offers = null;
        try {
            offers = bind().getOffers(session.mUsername);
        } catch (RemoteException e) {
            Log.e("GLSUser", "Error getting offers", e);
        }
        if (null == offers) {
            session.mShowOffer = false;
            return;
        }
        // A bundle without result_code reads as 0 and takes the default branch.
        int result = offers.getInt("result_code");
        Log.d("GLSUser", "Play result: " + result);
        switch(result) {
            case 1:
                session.mShowOffer = true;
                session.mOfferIntent = (Intent) offers.getParcelable("available_offer_redemption_intent");
                break;
            case 2:
                session.mShowOffer = false;
                session.mOfferMessageHtml = offers.getString("redeemed_offer_message_html");
                break;
            default:
                session.mShowOffer = false;
        }
    }

    /**
     * Returns null if bindService fails, if the wait is interrupted, or if no connection arrives
     * within five seconds.
     */
    public IBillingAccountService bind() {
        if (null != mBillingService) return mBillingService;
        GLSUser.ensureNotOnMainThread(mContext);
        // A connection left by an earlier bind that timed out or lost the service is released.
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder boundService) {
                    IBillingAccountService service =
                        IBillingAccountService.Stub.asInterface(boundService);
                    // The waiter holds this lock from its null check until await releases it, so a
                    // connection arriving in between is still signaled rather than missed.
                    serviceLock.lock();
                    try {
                        mBillingService = service;
                        serviceConnected.signalAll();
                    } finally {
                        serviceLock.unlock();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    mBillingService = null;
                }
        };
        boolean success = mContext.bindService(
                new Intent(IBillingAccountService.class.getName()  + ".BIND")
                        .setPackage("com.android.vending"),
                mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!success) return null;
        serviceLock.lock();
        try {
            // Wait for the service connection, at most five seconds
            if (null == mBillingService) {
                serviceConnected.await(5, TimeUnit.SECONDS);
            }
            return mBillingService;
        } catch (InterruptedException e) {
            return null;
        } finally {
            serviceLock.unlock();
        }
    }
}
