/*
 * Application subclass that keeps a static reference to itself, installs MultiDex before startup,
 * and in onCreate sets the edition from a string resource, installs a crash handler and builds a
 * scan cache on a background thread. It also holds billing state. isBillingReady creates the
 * billing helper on its first call and starts setup; a successful setup broadcasts a check action.
 * checkPremium needs that helper to exist already. Its result updates the premium flags and
 * broadcasts a premium action, and screens read the flags back through updatedPremium and
 * isPremium.
 */
package com.drarivik.duba.ibattery.dependence;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.billing.util.BillingHelper;
import jp.velberia.kmsplus.billing.util.BillingResult;
import jp.velberia.kmsplus.billing.util.Inventory;
import jp.velberia.kmsplus.anti.ScanCache;
import jp.velberia.kmsplus.debug.CrashHandler;

/**
 * 全局变量管理
 */

public class AppContext extends Application {


	private static AppContext appContext;

	/**
	 * Android constructs the Application, and storing it here is how getInstance later finds the
	 * running instance.
	 */
	public AppContext() {
		appContext = this;

	}

	/**
	 * 获取Context
	 */
	public static AppContext getInstance() {
		if (appContext == null) {
			new AppContext();
		}
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can be
		// loaded during startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The version string resource must hold a plain integer; a non-numeric value makes
		// parseInt throw here and startup fails.
		EditionConfig.setEdition(Integer.parseInt(getResources().getString(R.string.version)));
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the side effect of creating the cache singleton is needed, and the separate
				// thread keeps that work off the main thread.
				ScanCache.getInstance(getApplicationContext());
			}
		}).start();
	}

	// ---- push ----
	public final ExecutorService threadPool = Executors.newCachedThreadPool();
	private BillingHelper billingHelper;
	private boolean billingReady;
	private boolean premiumUpdated;
	private boolean premium;

	/**
	 * Sets Play billing up on the first call; once it is ready the screens are told to check
	 * premium ("action.check").
	 */
	public boolean isBillingReady() {
		if (billingHelper == null) {
			billingHelper = new BillingHelper(this, "");
			billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					// This callback is asynchronous, so the first call and any call before setup
					// completes return false, even when setup later succeeds.
					billingReady = result.isSuccess();
					if (billingReady) {
						sendBroadcast(new Intent("com.ixvatra.security.main.action.check"));
					}
				}
			});
		}
		return billingReady;
	}

	/** Looks for the "premium" purchase, then tells the screens ("action.premium"). */
	public void checkPremium() {
		// billingHelper is only created inside isBillingReady, so that method must have been
		// called before this one.
		billingHelper.queryInventoryAsync(new BillingHelper.InventoryListener() {
			@Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
				premiumUpdated = result.isSuccess();
				// premium is true only when the query succeeded and the inventory holds a purchase
				// with the id "premium"; a failed query clears both flags.
				premium = premiumUpdated && inventory.getPurchase("premium") != null;
				sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
			}
		});
	}

	public boolean updatedPremium() {
		return premiumUpdated;
	}

	public boolean isPremium() {
		return premium;
	}




}
