/*
 * Gates the permission manager page behind a one-time "premium" in-app purchase. onCreate builds
 * PermissionManagerPage and starts its scan. For edition 300 with a network connection, it sets up
 * BillingHelper and then queries inventory. The inventory listener decides premium from a verified
 * purchase or the stored PreferenceStore flag, then calls applyPremiumState. That either enables
 * the list or greys it out and shows the purchase dialog. Purchase results reach purchaseListener
 * through onActivityResult, which forwards them to billingHelper. When offline, only the stored
 * flag decides.
 */
package jp.velberia.kmsplus.appManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.PreferenceStore;
import jp.velberia.kmsplus.billing.util.BillingHelper;
import jp.velberia.kmsplus.billing.util.BillingResult;
import jp.velberia.kmsplus.billing.util.Inventory;
import jp.velberia.kmsplus.billing.util.Purchase;

public class PermissionActivityX extends BaseActivity {

    /**
     * Owns the list view that the premium state enables or greys out.
     */
    PermissionManagerPage viewHolder;

    /**
     * Written only by inventoryListener. Other paths pass the state straight to applyPremiumState.
     */
    boolean isPremium = false;

    /**
     * Stays null unless the edition is 300 and the network was up in onCreate. Both listeners and
     * onActivityResult check for null.
     */
    BillingHelper billingHelper;

    PreferenceStore settings;

    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {

            Log.d("Billing", "Query inventory finished.");

            if (billingHelper == null) return;

            // When the query fails, the stored flag decides, so an earlier unlock survives a
            // failed query.
            if (result.isFailure()) {
                applyPremiumState(settings.getUpgradePrivacy(false));
                return;
            }

            Log.d("Billing", "Query inventory was successful.");

            //-- Check if user has any existing purchase --
            Purchase privacyPurchase = inv.getPurchase("premium");

            //-- Store premium state. --
            isPremium = ((privacyPurchase != null && verifyPurchase(privacyPurchase))
                    || (settings.getUpgradePrivacy(false))) ? true : false;

            Log.d("Billing", "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));

            Log.d("Billing", getAccountEmail(PermissionActivityX.this));

            applyPremiumState(isPremium);

            // Persisting the state lets later offline launches unlock through
            // settings.getUpgradePrivacy.
            if (isPremium) {
                settings.setUpgradePrivacy(true);
            }
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {

        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {

            if (billingHelper == null) return;

            if (result.isFailure()) {

                // Only responses 7 and -1011 fall through to the restore path, which re-queries
                // inventory so inventoryListener can re-apply the state. Every other failure is
                // reported as a cancellation.
                if (result.getResponse() != 7 && result.getResponse() != -1011) {
                    showAlert("購入がキャンセルされました");
                    return;
                }

                // おまけコンテンツ購入済み 復元
                showAlert("購入済みです");

                billingHelper.queryInventoryAsync(inventoryListener);

                return;
            }

            // A purchase whose payload does not match the current account is ignored without any
            // message.
            if (!verifyPurchase(info)) {
                return;
            }

            Log.d("Billing", "Purchase successful.");

            // Only the "premium" sku unlocks the list. Any other sku passes verification and
            // changes nothing.
            if (info.getSku().equals("premium")) {
                //-- Give user access to premium contents and update the UI --
                Log.d("Billing", "Purchase is private option.");
                settings.setUpgradePrivacy(true);
                applyPremiumState(true);
            }
        }
    };

    private boolean verifyPurchase(Purchase base) {
        // The developer payload is the account e-mail sent with the purchase.
        String payload = base.getDeveloperPayload();
        Log.d("PaymentUserAccount", payload);
        // The match must be exact. If the device's first matching account differs from the one
        // used at purchase, verification fails and the purchase does not unlock.
        if (payload.equals(getAccountEmail(this))) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns the first "com.google" account whose name contains an e-mail pattern. find() accepts
     * a partial match. Returns null when no account matches.
     */
    public String getAccountEmail(Context ctx) {
        String email = null;
        Account[] acc = AccountManager.get(ctx).getAccountsByType("com.google");
        for (Account account : acc) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).find()) {
                email = account.name;
                break;
            }
        }
        return email;
    }

    /**
     * The same method serves the inventory, purchase and offline paths, so all three render the
     * premium state the same way.
     */
    void applyPremiumState(boolean isPremium) {
        if (isPremium) {
            setupHeader();
        } else {
            showPurchaseDialog();
        }
    }

    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("Billing", "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * The list is disabled and greyed before the dialog appears. Because the dialog cannot be
     * cancelled, the user must choose purchase, or cancel, which finishes the activity.
     */
    void showPurchaseDialog() {

        viewHolder.listView.setEnabled(false);
        viewHolder.listView.setBackgroundColor(Color.GRAY);

        // prompt user to upgrade
        LayoutInflater layoutInflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        View popView = layoutInflater.inflate(R.layout.dialog_purchase_option, null);
        TextView tvTitle = (TextView) popView.findViewById(R.id.dialog_purchase_option_title);
        TextView tvText = (TextView) popView.findViewById(R.id.dialog_purchase_option_text);
        tvTitle.setText(R.string.google_bill_dlg_title);
        tvText.setText(R.string.google_bill_dlg_msg);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("オプション購入");
        dialogBuilder.setView(popView);
        dialogBuilder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // && binds tighter than ||, so the last clause reads isPrimaryEdition() &&
                // !isEdition215(). For editions outside this test, the purchase button only closes
                // the dialog.
                if (EditionConfig.isMainEdition() || EditionConfig.isEdition100s() || EditionConfig.isEdition200sExcept215() || EditionConfig.isPrimaryEdition() && !EditionConfig.isEdition215()) {
                    PreferenceStore psStore = PreferenceStore.getInstance(getBaseContext());
                    // Grouping is (no auth code || (auth expired && !isAuthCodeState())) && main
                    // edition. Only the main edition is sent to OnlineAuthActivity first.
                    if ((TextUtils.isEmpty(psStore.getAuthCode()) || (psStore.isOnlineAuthExpired()) && !psStore.isAuthCodeState()) && EditionConfig.isMainEdition()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivityX.this);
                        String msg = "プライバシー管理機能を利用するためにはまずシリアルを購入して下さい";
                        builder.setMessage(msg);
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent startIntent = new Intent();
                                startIntent.setClass(getBaseContext(), OnlineAuthActivity.class);
                                startActivity(startIntent);
                            }
                        });
                        builder.create().show();
                    } else {
                        // The account e-mail is sent as the payload so that verifyPurchase can
                        // match it later. 10001 is the request code that comes back through
                        // onActivityResult.
                        if (AppUtils.isNetworkConnected(PermissionActivityX.this)) {
                            String account = getAccountEmail(PermissionActivityX.this);
                            billingHelper.launchPurchaseFlow(PermissionActivityX.this,
                                    "premium", 10001,
                                    purchaseListener, account);
                        } else {
                            showAlert("ネットワーク接続状態をご確認ください");
                        }
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        dialogBuilder.setCancelable(false);
        dialogBuilder.create().show();
    }

    /**
     * The premium path re-enables the list and undoes the grey background set by
     * showPurchaseDialog or a failed setup.
     */
    void setupHeader() {
        viewHolder.listView.setEnabled(true);
        viewHolder.listView.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a billing helper, every activity result is dropped.
        if (billingHelper == null) return;
        // The superclass only sees results that the billing helper handled.
        if (billingHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The page and content area are handed over before super.onCreate, matching the order used
        // in onCreate.
        setTitleRes(R.string.app_mgr_permission_mgr);

        viewHolder = new PermissionManagerPage(this);
        viewHolder.startScan();
        setContentArea(viewHolder.getRootView());

        super.onCreate(savedInstanceState);

        // Must be assigned before any billing callback runs, because the listeners read settings.
        settings = PreferenceStore.getInstance(this);

        //============以下 Billing 接入=============================

        if (EditionConfig.edition == 300) {
            if(AppUtils.isNetworkConnected(getApplicationContext())){

                String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
                billingHelper = new BillingHelper(this, base64EncodedPublicKey);
                billingHelper.enableDebugLogging(true);

                billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {

                        Log.d("Billing", "Setup finished.");

                        // A failed setup greys out the list, and the OK button of the error closes
                        // the activity.
                        if (!result.isSuccess()) {

                            viewHolder.listView.setEnabled(false);
                            viewHolder.listView.setBackgroundColor(Color.GRAY);

                            AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivityX.this);
                            String msg = "アカウント認証エラーです";
                            builder.setMessage(msg);
                            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.show();
                            return;
                        }

                        // Guards against billingHelper being null before the inventory query
                        // starts.
                        if (billingHelper == null) return;

                        billingHelper.queryInventoryAsync(inventoryListener);
                    }
                });
            }else{
                // Offline at launch, billing is never set up and the stored flag alone decides.
                applyPremiumState(settings.getUpgradePrivacy(false));
            }
        }
        //============ 以上 Billing 接入=============================
    }

    @Override
    protected void onResume() {
        // Rescans on every resume, so the first launch scans twice, once in onCreate and once
        // here.
        viewHolder.startScan();

        super.onResume();
    }

}
