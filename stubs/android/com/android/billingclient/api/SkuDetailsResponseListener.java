// Stand-in for Google Play Billing's SkuDetailsResponseListener (no registry here serves it): told the found SKU details.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
