/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (billing service,
 * not served by Maven Central; a plain stand-in that answers unpaid). It connects at once, serves
 * product details for the ids asked from ProductTable, ends every purchase flow with USER_CANCELED
 * through the purchases listener, and owns no purchases: queries return none, and consuming or
 * acknowledging any token answers ITEM_NOT_OWNED. Every answer arrives on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Builder builder) {
        listener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready is set at once and setup always posts OK; the real client binds to Play, can fail
        // and may later report a disconnect, which never happens here.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params,
            BillingConfigResponseListener configListener) {
        BillingConfig config = ready ? new BillingConfig(ProductTable.COUNTRY) : null;
        main.post(() -> configListener.onBillingConfigResponse(result(ready
                ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), config));
    }

    /** Details for each asked product that the table lists under the same id and type. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<QueryProductDetailsParams.Product> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = ProductTable.find(product.productId, product.productType);
            if (details == null) unfetched.add(product);
            else found.add(details);
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        QueryProductDetailsResult value = new QueryProductDetailsResult(
                ready ? found : Collections.emptyList(), ready ? unfetched : params.products);
        main.post(() -> detailsListener.onProductDetailsResponse(result(code), value));
    }

    /** The purchase screen "opens" and is left unpaid: the listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        if (activity == null || params == null || params.products.size() != 1) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        if (listener != null) {
            // No purchase screen appears: the flow always ends in USER_CANCELED with null
            // purchases.
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
            PurchasesResponseListener purchasesListener) {
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        // Always an empty list, so nothing is ever owned.
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(code),
                Collections.emptyList()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        // Answers ITEM_NOT_OWNED for any token, even before startConnection, with no service call.
        main.post(() -> consumeListener.onConsumeResponse(
                result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener acknowledgeListener) {
        main.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(
                result(BillingResponseCode.ITEM_NOT_OWNED)));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            // The params are ignored, and build() does not require this call, unlike the real
            // builder, which throws without it.
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener");
            return new BillingClient(this);
        }
    }
}
