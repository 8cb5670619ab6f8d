package jp.velberia.kmsplus.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Play in-app billing helper; the Play billing service cannot be had. Setup
 * succeeds and the inventory holds no purchase, so every SKU answers unpaid; the purchase flow
 * answers "billing unavailable" (3). Nothing here can mark a purchase.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private Context context;

    public BillingHelper(Context context, String publicKey) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(InventoryListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), new Inventory());
    }

    public String createPayload(Activity activity) {
        return activity.getPackageName();
    }

    public boolean verifyDeveloperPayload(Purchase purchase) {
        return context.getPackageName().equals(purchase.getDeveloperPayload());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String payload) {
        listener.onPurchaseFinished(new BillingResult(3, "Billing unavailable."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
