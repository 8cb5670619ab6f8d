/*
 * Checks a remote server for a newer build of this app, then downloads and installs it.
 * checkForUpdate starts CheckTask, which fetches a small XML document, parses it into a
 * VersionInfo and compares latestVersion with the code held in PreferenceStore. When there is an
 * update, CheckTask either shows a dialog whose button starts DownloadTask or, in silent mode or
 * with no activity, posts a notification. DownloadTask writes the package to the cache file
 * update.apk, then installs it through the handler or hands off to PhoneSafeSetActivity. The
 * cancel flags are set from the UI and polled by the downloaders' shouldContinue callbacks.
 * suppressUi must be called before checkForUpdate to take effect.
 */
package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import jp.velberia.kmsplus.anti.AntiErrorLogger;
import jp.velberia.kmsplus.anti.AntiUtils;

public class AppUpdater {
	private Context context;
	/**
	 * Set by cancelDownload and read by the download's shouldContinue callback. It is cleared
	 * again whenever a DownloadTask is constructed.
	 */
	private boolean downloadCancelled;
	/**
	 * Set by cancelCheck. CheckTask's downloader polls it, and afterwards it is used to tell a
	 * cancelled check (status 6) from a failed one (status 2).
	 */
	private boolean checkCancelled;
	/**
	 * Cleared when a check or download starts and set back to true in each task's onPostExecute.
	 */
	private boolean taskIdle;


	public AppUpdater(Context context) {
		this.context = context;
		checkCancelled = false;
		taskIdle = true;
	}

	public void checkForUpdate(Activity activity) {
		checkCancelled = false;
		taskIdle = false;
		// On API 11 and later, the check runs on the thread pool, so it does not wait behind other
		// AsyncTasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= 11) {
			new CheckTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CheckTask(activity).execute();
		}
	}

	// message 4: install the downloaded apk
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4: 
                	installApk(); 
            }
            super.handleMessage(msg);
        }   
	};
 
        /**
         * Downloads the package named by VersionInfo.url into update.apk and reports progress in a
         * horizontal dialog. It returns a result code that onPostExecute turns into a toast.
         */
        class DownloadTask extends AsyncTask<Void, Void, Integer> {

    		private Activity activity;
    		private ProgressDialog progressDialog;
    		/**
    		 * Written on the background thread in shouldContinue and read on the UI thread in
    		 * onProgressUpdate.
    		 */
    		private int progress;

    		private VersionInfo info;

    		public DownloadTask(Activity activity, VersionInfo info) {
    			// Resetting the flag here stops an earlier cancel from aborting a new download at
    			// once.
    			downloadCancelled = false;
    			this.info = info;
    			this.activity = activity;
    		}

    		/**
    		 * @return result code | 0:download apk file succcess | 5:download apk error | 6:download cancelled
    		 */
    		@Override
    		protected Integer doInBackground(Void... params) {
    			if (isCancelled()) {
    				/*downloadの前に一回チェックする*/
    				return 0;
                }
    			
    			FileOutputStream fos = null;
    			try {
    				File outputFile = PreferenceStore.getInstance(context)
    						.getCacheFile("update.apk");
    				// Any earlier update.apk is removed before a fresh stream is opened on the
    				// same path.
    				if (outputFile.exists()) {
                        outputFile.delete();
    				}

    				fos = new FileOutputStream(outputFile);

    				// The chmod process is started but not waited for. Only a failure to launch it
    				// aborts the task, with code 5.
    				String[] cmdArray = {"chmod", "777", outputFile.getPath()};
    				ProcessBuilder builder = new ProcessBuilder(cmdArray);
    				try {
    					builder.start();
    				} catch (IOException e) {
    					e.printStackTrace();
    					return 5;
    				}

    				FileDownloader downloader = new FileDownloader() {
						@Override
						public boolean shouldContinue(long nDownloadContentLength,
								long nContentLength) {
							AntiErrorLogger.log("UpdateThread----onProgress");
							// Percentage of bytes received. For example, 2,500,000 of 10,000,000
							// bytes gives 25.
							progress = (int) ((float) nDownloadContentLength * 100.0 / nContentLength);
							publishProgress();
							super.shouldContinue(nDownloadContentLength,
									nContentLength);
							// Returning false tells the downloader to stop. The dialog's cancel
							// button makes this happen through cancelDownload.
							return !downloadCancelled;
						}
    				};
    				// The timeout argument here is 600000, against 3000 for the version check.
    				if (downloader.download(info.url, 10 * 60 * 1000, fos)) {
    				/*インストール処理*/
                        if (Build.VERSION.SDK_INT >= 26) {
                            if (activity instanceof PhoneSafeSetActivity) {
                                ((PhoneSafeSetActivity) activity).setupHeader();
                            }
    				} else {
                            // Posting message 4 makes installApk run on the handler's thread, not
                            // on this background thread.
                            handler.sendEmptyMessage(4);
                        }
    				} else if (downloadCancelled) {
    					return 6;
    				} else {
    					return 5;
    				}
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    				return 5;
    			} finally {
    				// The stream is closed on every exit, including the early returns inside the
    				// try.
    				if (fos != null) {
    					try {
    						fos.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    			return 0;
    		}

    		@Override
    		protected void onPreExecute() {
    			if (activity != null) {
    				// The dialog cannot be dismissed by Back or by an outside touch, so its
    				// negative button is the only way to cancel from the UI.
    				progressDialog = new ProgressDialog(activity);
    				progressDialog
    						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    				progressDialog.setMessage(activity
    						.getString(R.string.download_new_app));
    				progressDialog.setIndeterminate(false);
    				progressDialog.setCancelable(false);
    				progressDialog.setCanceledOnTouchOutside(false);
    				progressDialog.setProgress(100);
    				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity
    						.getString(R.string.cancer),
    						new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// cancelDownload stops the transfer at the next progress callback.
    						// cancel(true) also marks the AsyncTask itself as cancelled.
    						cancelDownload();
    						cancel(true);
    						dialog.dismiss();
    					}
    				});
    				progressDialog.show();
    			}
    			super.onPreExecute();
    		}

    		/**
    		 * @param code result code | 0:download apk file succcess | 5:download apk error | 6:download cancelled
    		 */
    		@Override
    		protected void onPostExecute(Integer code) {
    			if (progressDialog != null) {
    				progressDialog.cancel();
    			}
    			// Code 0 shows nothing, because success is handled by the install step.
    			switch (code) {
    			case 5: //download failed.
    				Toast.makeText(context, R.string.download_update_apk_failed, Toast.LENGTH_SHORT).show();
    				break;
    			case 6: //manual stop.
    				Toast.makeText(context, R.string.manual_stop_update, Toast.LENGTH_SHORT).show();
    				break;
    			}
    			taskIdle = true;
    			super.onPostExecute(code);
    		}

    		@Override
    		protected void onProgressUpdate(Void... values) {
    			if (progressDialog != null) {
    				progressDialog.setProgress(progress);
    			}
    			super.onProgressUpdate(values);
    		}
    	}  
	

    private void installApk() {
    	// Reads the same cache path that DownloadTask wrote. If the file is missing, nothing
    	// happens.
    	File outputFile = PreferenceStore.getInstance(context).getCacheFile("update.apk");
    	if (!outputFile.exists()) {
    		return;
    	}
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.fromFile(outputFile),
    			"application/vnd.android.package-archive");
    	// NEW_TASK is needed because the intent is started from a Context that may not be an
    	// Activity.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
    }
    
	/**
	 * checking new version
	 */
    class CheckTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Set only when the XML parsed and isNewerVersion returned true.
    	 */
    	private boolean hasUpdate = false;
    	private VersionInfo info = new VersionInfo();
    	private Dialog dialog;
    	private Activity activity;
    	public CheckTask(Activity activity) {
    		this.activity = activity;
    	}

    	@Override
    	protected void onPreExecute() {
                // silent is read here, so suppressUi has to be called before the task starts.
                if (activity != null && !silent) {
                    dialog = DialogUtils.createProgressDialog(activity, R.string.checking_app_version, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancelCheck();
                            cancel(true);
                            dialogInterface.dismiss();
                        }
                    });
    				dialog.show();
    			}
    			super.onPreExecute();
    		}

    	@Override
    	protected Void doInBackground(Void... params) {
    		// With no network, no request is made and status becomes 1.
    		if (AntiUtils.isNetworkAvailable((Context)activity)) {
    			OutputStream os = new ByteArrayOutputStream();

    			FileDownloader downloader = new FileDownloader() {

    				@Override
					public boolean shouldContinue(long nDownloadContentLength,
							long nContentLength) {
						AntiErrorLogger.log("CheckThread----onProgress");
						return !checkCancelled;
					}
    			};
    			int packageVersioncode;
    			try {
    				// バージョンコード取得
    				packageVersioncode = context.getPackageManager()
    						.getPackageInfo(context.getPackageName(), 0).versionCode;
    			} catch (PackageManager.NameNotFoundException e) {
    				// Failing to find this app's own package info ends the check with an unchecked
    				// exception.
    				throw new RuntimeException("パッケージ名が見つかりません : " + e);
    			}
    			String urlPrefix = "http://update.example/update/";
    			String version = EditionConfig.VersionInfo.getVersionGroup() + "_" + EditionConfig.VersionInfo.getVersionName();
    			// For example, group "G", name "1.0", SDK 28 and versionCode 5 give the prefix
    			// followed by "v_G_1.0?osVersion=28&versionCode=5".
    			String url = urlPrefix + "v_" + version + "?"
    					+ "osVersion=" + android.os.Build.VERSION.SDK_INT + "&"
    					+ "versionCode=" + packageVersioncode;
				Log.d("PhoneSafeUpdate", url);
				boolean down = downloader.download(
						url,
						3000, os);
				// The response body is collected in memory and turned into a String with the
				// platform default charset.
				String versionXml = os.toString();
				try {
					os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// A successful parse gives status 0 whether or not there is an update. hasUpdate
				// tells the two cases apart.
				if (down && !TextUtils.isEmpty(versionXml)) {
					if (parseVersionXml(versionXml, info)) {
						// isNewerVersion also records latestVersion in PreferenceStore as a side
						// effect.
						hasUpdate = isNewerVersion(info);
						info.status = 0;
					} else {
						info.status = 3;
					}
				} else {
                    // An empty body or a failed download becomes 6 if the user cancelled, and 2
                    // otherwise.
                    if (checkCancelled) {
						info.status = 6;
					} else {
						info.status = 2;
					}
				}
			} else {
				info.status = 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) {
				dialog.cancel();
            }
			if (info.status == 0) {
				if (hasUpdate) {
                    if (activity != null && !silent) {
                        DialogUtils.showTipDialog(activity, 0, R.string.manuel_check_version,
                                R.string.notify_update, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // taskIdle is cleared again because the download now
                                        // starts on the default serial executor.
                                        taskIdle = false;
                                        new DownloadTask(activity, info).execute();
                                    }
                                });
                    } else {
						// If not show UI, then send notification.
						Intent intent = new Intent();
						// The notification opens PhoneSafeSetActivity, which stands in for the
						// dialog that silent mode skips.
						intent.setClass(context, PhoneSafeSetActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						NotificationHelper.showDefaultNotification(context,
								context.getString(R.string.app_name),
								context.getString(R.string.notify_update), intent);
					}
                } else if (activity != null && !silent) {
					// The "no update" dialog appears only when there is an activity and not in
					// silent mode.
					DialogUtils.showTipDialogWithoutCancel(activity, 0, R.string.manuel_check_version,
							R.string.no_need_update, null);
				}
            } else {
				// In silent mode, failures are dropped without a toast, and the method returns
				// before the lines below.
				if (silent) {
					return;
				}
				Log.e("PhoneSafeUpdate", "update failed, code " + info.status);
				switch (info.status) {
				case 1:
					Toast.makeText(context, R.string.update_failed_net_bad, Toast.LENGTH_SHORT).show();
					break;
				// Download and parse failures are reported with the same text as "no update
				// needed".
				case 2:
				case 3:
				case 4:
					Toast.makeText(context, R.string.no_need_update, Toast.LENGTH_SHORT).show();
					break;
				case 6:
					Toast.makeText(context, R.string.manual_stop_update, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			taskIdle = true;
			super.onPostExecute(result);
		}
    }
    
	/**
	 * parse version info from xml
	 * @param versionXML version info xml
	 * @return do parse success
	 */
	private boolean parseVersionXml(String versionXML, VersionInfo info) {
		// Only direct children of the root element named v, c and url are read, each from its
		// first child node's text. For example, a root holding v 42 and c 1 sets latestVersion to
		// 42 and code to 1. A missing element leaves its field unchanged. Non-numeric text makes
		// the method return false, but fields read before that point stay set.
		try {
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(new ByteArrayInputStream(versionXML.getBytes()));
			Element root = doc.getDocumentElement();
			NodeList config = root.getChildNodes();
			for (int i = 0; i < config.getLength(); i++) {
				Node node = config.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element innerElement = (Element) node;
					if ("v".equals(innerElement.getNodeName())) { 
						info.latestVersion = Integer.valueOf(innerElement.getFirstChild().getNodeValue());
					} else if ("c".equals(innerElement.getNodeName())) {
                        info.code = Integer.valueOf(innerElement.getFirstChild().getNodeValue());
					} else if ("url".equals(innerElement.getNodeName())) {
						info.url = innerElement.getFirstChild().getNodeValue();
					}
				}
			}
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param info version info
	 * @return new version to update
	 */
	private boolean isNewerVersion(VersionInfo info) {
        // Compares against the code held in PreferenceStore and records latestVersion through
        // setSaveVersionCode before returning. For example, a saved code of 40 and a latest of 42
        // give true.
        int savedVersionCode = PreferenceStore.getInstance(context).getVersionCode();
        PreferenceStore.getInstance(context).setSaveVersionCode(info.latestVersion);
        return info.latestVersion > savedVersionCode;
	}

	/**
	 * Filled by parseVersionXml, with status set by CheckTask. DownloadTask uses url as its
	 * download source.
	 */
	class VersionInfo {
		int latestVersion;
		int code;
		// 0:ok 1:network unavailable 2:download failed 3:parse failed 6:cancelled
		int status;
		String url;
	}

	/**
	 * When true, CheckTask shows no dialogs or failure toasts and announces an update only by
	 * notification.
	 */
	boolean silent = false;

	public void suppressUi() {
		silent = true;
	}

	/**
	 * Only sets the flag. The running download stops at its next shouldContinue call.
	 */
	public void cancelDownload () {
		downloadCancelled = true;
	}
	/**
	 * Only sets the flag, which CheckTask's downloader polls during the request.
	 */
	public void cancelCheck () {
		checkCancelled = true;
	}
	
}
