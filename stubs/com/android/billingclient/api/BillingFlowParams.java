/*
 * Stand-in for Play Billing's BillingFlowParams (not served here): the products a billing flow is for.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * An unset or empty list passes here; the library's build() throws
         * IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(productDetailsParamsList);
        }
    }

    public static class ProductDetailsParams {
        final String productId;
        final String productType;
        final String offerToken;

        private ProductDetailsParams(String productId, String productType, String offerToken) {
            this.productId = productId;
            this.productType = productType;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /** Takes the product from its details, or (for the paywall) from its id and type. */
        public static class Builder {
            private String productId;
            private String productType;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productId = productDetails.getProductId();
                this.productType = productDetails.getProductType();
                return this;
            }

            /**
             * setProductId and setProductType do not exist in the library, whose builder takes the
             * product only from a ProductDetails.
             */
            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productId, productType, offerToken);
            }
        }
    }
}
