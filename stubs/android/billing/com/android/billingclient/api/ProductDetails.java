/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails: one product of
 * ProductTable, with one one-time offer (in-app) or one endless base-plan offer (subscription).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
        public static final int FINITE_RECURRING = 2;
        public static final int NON_RECURRING = 3;

        private RecurrenceMode() {
        }
    }

    private final String productId;
    private final String productType;
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(String productId, String productType, long priceMicros, String currency,
            String formattedPrice, String billingPeriod) {
        this.productId = productId;
        this.productType = productType;
        // Offer tokens here are built from the product id, while the library's are opaque strings
        // the store sends.
        String offerToken = "offer:" + productId;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimeOffers = null;
            // Always one base-plan offer with one pricing phase, while a store subscription can
            // carry several offers, each with several phases.
            subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(offerToken,
                    new PricingPhase(billingPeriod, priceMicros, currency, formattedPrice)));
        } else {
            oneTimeOffers = Collections.singletonList(
                    new OneTimePurchaseOfferDetails(offerToken, priceMicros, currency, formattedPrice));
            subscriptionOffers = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;
        private final long priceMicros;
        private final String currency;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String offerToken, long priceMicros, String currency,
                String formattedPrice) {
            this.offerToken = offerToken;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.formattedPrice = formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** No product in the table is a rental. */
        public RentalDetails getRentalDetails() {
            return null;
        }

        /** No product in the table is a pre-order. */
        public PreorderDetails getPreorderDetails() {
            return null;
        }

        public static final class RentalDetails {
            private RentalDetails() {
            }
        }

        public static final class PreorderDetails {
            private PreorderDetails() {
            }
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.phases = new PricingPhases(Collections.singletonList(phase));
        }

        /** Null: the table lists base plans only. */
        public String getOfferId() {
            return null;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }

        /** Null: no installment plans. */
        public InstallmentPlanDetails getInstallmentPlanDetails() {
            return null;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final String billingPeriod;
        private final long priceMicros;
        private final String currency;
        private final String formattedPrice;

        PricingPhase(String billingPeriod, long priceMicros, String currency, String formattedPrice) {
            this.billingPeriod = billingPeriod;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.formattedPrice = formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        /**
         * Fixed to infinite in this stub, while the library reports each phase's own mode, such as
         * finite or non-recurring for trial and introductory phases.
         */
        public int getRecurrenceMode() {
            return RecurrenceMode.INFINITE_RECURRING;
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class InstallmentPlanDetails {
        private InstallmentPlanDetails() {
        }
    }
}
