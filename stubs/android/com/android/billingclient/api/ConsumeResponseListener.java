// Stand-in for Google Play Billing's ConsumeResponseListener (no registry here serves it): told how a consume ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
