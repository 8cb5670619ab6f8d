package com.drarivik.duba.ibattery.dependence;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.velberia.kmsplus.EditionConfig;
import jp.velberia.kmsplus.anti.ScanCache;
import jp.velberia.kmsplus.debug.CrashHandler;

/**
 * 全局变量管理
 */

public class AppContext extends Application {


	private static AppContext appContext;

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
		// Installed here, before onCreate runs, so classes from secondary dex files can load
		// during onCreate.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The version string must parse as an integer, or startup throws.
		EditionConfig.setEdition(Integer.parseInt(getResources().getString(R.string.version)));
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		new Thread(new Runnable() {
			@Override
			public void run() {
				ScanCache.getInstance(getApplicationContext());
			}
		}).start();
	}

	// ---- push ----
	public final ExecutorService threadPool = Executors.newCachedThreadPool();
	private boolean premiumChecked;

	/** No Play billing here: the premium check finds the user unpaid. */
	public boolean isBillingReady() {
		return true;
	}

	public void checkPremium() {
		premiumChecked = true;
		sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
	}

	public boolean updatedPremium() {
		return premiumChecked;
	}

	public boolean isPremium() {
		return false;
	}




}
