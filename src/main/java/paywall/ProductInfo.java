/*
 * A value object for one paywall product. Equality and the hash code cover the id, the type and
 * the mutable selected flag, so toggling selected changes both.
 */
package paywall;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A product the paywall offers, and whether it is the selected one.
 */
public class ProductInfo {
    public final String productId;
    public final String productType;
    /**
     * This flag is part of equals and hashCode, so it must not be changed while the instance is
     * stored as a key in a hash set or map.
     */
    public boolean selected;

    public ProductInfo(@NonNull String productId, @NonNull String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getId() {
        return productId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductInfo)) {
            return false;
        }
        ProductInfo other = (ProductInfo) o;
        return selected == other.selected && productId.equals(other.productId) && productType.equals(other.productType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productId, productType, selected);
    }
}
