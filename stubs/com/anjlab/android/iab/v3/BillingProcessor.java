// Stand-in for anjlab in-app billing's BillingProcessor. No store here: the service answers as an
// unpaid one. Product "ixnolix_paid" has a listing, nothing is owned, and a purchase ends in a
// billing error; only a test's own call to markPurchased makes the product owned.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final Map<String, TransactionDetails> owned = new HashMap<>();
    private final IBillingHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void a();

        void onBillingError(int errorCode, Throwable error);

        void c();
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        mainHandler.post(handler::c);
    }

    /**
     * Always true here, unlike the library, which checks that the device's billing service can be
     * reached.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /** For tests only: the store reports the product as bought. */
    public static void markPurchased(String productId, String orderId, String purchaseToken) {
        owned.put(productId, new TransactionDetails(productId, orderId, purchaseToken));
    }

    public SkuDetails q(String productId) {
        return "ixnolix_paid".equals(productId) ? new SkuDetails("4.99 EUR") : null;
    }

    public boolean D() {
        return true;
    }

    public TransactionDetails s(String productId) {
        return owned.get(productId);
    }

    public void F(Activity activity, String productId) {
        mainHandler.post(() -> handler.onBillingError(BILLING_RESPONSE_RESULT_ERROR, null));
    }

    public void n(String productId) {
        owned.remove(productId);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void I() {
    }
}
