package jp.velberia.kmsplus.billing.util;

/**
 * Stand-in for the Play billing helper's purchase record; the Play billing service cannot be had.
 */
public class Purchase {
    private String sku;
    private String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
