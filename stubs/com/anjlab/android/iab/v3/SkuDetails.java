// Stand-in for anjlab in-app billing's SkuDetails: a product listing with its price text.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String p;

    SkuDetails(String priceText) {
        p = priceText;
    }
}
