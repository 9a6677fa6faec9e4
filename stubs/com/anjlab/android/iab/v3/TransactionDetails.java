// Stand-in for anjlab in-app billing's TransactionDetails with its purchase info (f) and purchase data (f.d).
package com.anjlab.android.iab.v3;

import java.util.Date;

public class TransactionDetails {
    public final PurchaseInfo f;

    TransactionDetails(String productId, String orderId, String purchaseToken) {
        f = new PurchaseInfo(new PurchaseData(productId, orderId, purchaseToken));
    }

    public static class PurchaseInfo {
        public final PurchaseData d;

        PurchaseInfo(PurchaseData purchaseData) {
            d = purchaseData;
        }
    }

    public static class PurchaseData {
        public final String d;
        public final String b;
        public final String h;
        public final Date e = new Date();

        PurchaseData(String productId, String orderId, String purchaseToken) {
            d = productId;
            b = orderId;
            h = purchaseToken;
        }
    }
}
