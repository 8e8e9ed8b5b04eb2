// Stand-in for the store app's billing account service that the sign-in flow binds with
// IBillingAccountService.BIND; accounts here are unpaid, so it never has an offer.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class BillingAccountService extends Service {
    /** A result code other than 1 (offer available) and 2 (offer redeemed). */
    static final int RESULT_NO_OFFER=0;

    private final IBillingAccountService.Stub mBinder=new IBillingAccountService.Stub() {
        @Override
        public Bundle getOffers(String accountName) {
            Bundle result=new Bundle();
            result.putInt("result_code", RESULT_NO_OFFER);
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
