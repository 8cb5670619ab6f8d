package com.drarivik.duba.ibattery.dependence;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.ikingsoftjp.mguardprooem12.R;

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




}
