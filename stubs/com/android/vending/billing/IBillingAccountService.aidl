// Stand-in for the store app's billing account interface: the offer query the sign-in flow makes.
package com.android.vending.billing;

import android.os.Bundle;

interface IBillingAccountService {
    /** "result_code": 1 offer available (+ "available_offer_redemption_intent"), 2 already
     *  redeemed (+ "redeemed_offer_message_html"), anything else no offer. */
    Bundle getOffers(String accountName);
}
