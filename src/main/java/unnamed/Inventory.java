package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the store's details of their SKUs.
 */
final class Inventory {
    /**
     * Both maps are keyed by SKU, so a repeated SKU keeps only the last entry.
     */
    final Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Returns null when no purchase of that SKU is owned.
     */
    Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
