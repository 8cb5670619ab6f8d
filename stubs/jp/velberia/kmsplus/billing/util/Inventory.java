package jp.velberia.kmsplus.billing.util;

import java.util.HashMap;

/**
 * Stand-in for the Play billing helper's inventory: the purchases owned, by SKU.
 */
public class Inventory {
    HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
