/*
 * Checks the server for a newer app version, downloads the package and opens the system installer.
 * getVerOnServer runs a background query, stores the version code, name and link in static fields,
 * and passes the code to the static listener. downloadApp depends on that earlier call, because it
 * reads the stored link. The download thread sends progress and completion messages to mHandler,
 * which updates the dialog's bar and starts installation when the stream ends.
 */
package com.synotor.app.task;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

	/**
	 * Returns the name stored by the last successful check, or null before one.
	 */
	public String getNameOnServer() {
		return nameOnServer;
	}

	/** 下载中 */
	private static final int DOWNLOAD = 0;
	/** 下载结束 */
	private static final int DOWNLOAD_FINISH = 1;

	/**
	 * Percent written by the download thread and read by mHandler when a DOWNLOAD message arrives.
	 */
	private int progress;
	/**
	 * The cancel button sets this flag. The download loop checks it after each chunk is written.
	 */
	private boolean cancelUpdate = false;

	private Context mContext;
	private ProgressDialog proDialog;
	private ProgressBar mProgress;

	/**
	 * These static fields are shared by all instances, so a check made through one instance feeds
	 * a download started through another.
	 */
	private static Dialog downloadDialog;
	private static int verOnServer = 0;
	private static String nameOnServer;
	private static String update_url;

	/**
	 * The package is saved under this name in mSavePath, and installApk looks it up by the same
	 * name.
	 */
	private String filename = "DoormasterV2.0.2";
	private String mSavePath;

	private static onVersionListener mListener;

	public UpdateManager(Context ctx) {

		MyLog.Assert(null != ctx);
		mContext = ctx;
		proDialog = new ProgressDialog(ctx);
	}

	/***
	 * 根据传入信息获取软件的当前版本名
	 * 
	 * @param ctx
	 * @return verName 返回当前版本名
	 * */
	public String getVersionName(Context ctx) {
		MyLog.Assert(null != ctx);
		String verName = new String();
		try {
			verName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	/***
	 * 根据传入信息获取目前现有的版本
	 * 
	 * @param ctx
	 * @return verCode 返回当前版本号
	 */
	public int getVersionCode(Context ctx) {
		MyLog.Assert(null != ctx);
		int verCode = 0;
		try {
			verCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}

	/***
	 * 至服务器查询最新的VersionCode
	 */
	public void getVerOnServer() {

		proDialog.setMessage(MyApplication.getInstance().getResources()
				.getString(R.string.checking_the_latest_version));
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.show();

		// The query carries the client id, a fixed app_type and the access token from
		// ContentUtils.
		String para = "client_id=" + MyApplication.getInstance().getClientId() + "&app_type=1" + "&access_token="
				+ ContentUtils.getAccessToken();
		Thread verServer_th = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject verOnSer_ret = null;

				// The worker thread prepares its own Looper so it can create Toasts off the main
				// thread.
				Looper.prepare();
				verOnSer_ret = MyHttpClient.connectGet(MyApplication.getInstance().getServerUrl() + Constants.APPVERSION_URL, para);
				MyLog.debug("verOnSer_ret:" + verOnSer_ret);
				proDialog.dismiss();
				if (null == verOnSer_ret || 0 >= verOnSer_ret.length()) {
					Toast.makeText(MyApplication.getInstance(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
					
				} else {
					int ret;
					try {
						ret = verOnSer_ret.getInt("ret");
						if (Constants.RET_SUCCESS == ret) {
							JSONObject data = verOnSer_ret.getJSONObject("data");
							// A success reply without version_code is taken to mean the installed
							// version is current.
							if (data.has("version_code")) {
								verOnServer = data.getInt("version_code");
								nameOnServer = data.getString("version_name");
								update_url = data.getString("app_link");
								// A link on the old host is rebuilt on the new host, keeping its
								// text from the first '9' character onward. The listener gets the
								// code only after the link is final.
								if (update_url.contains("https://old-server.example")) {
									int pos = update_url.indexOf("9");
									String new_url = "https://server.example:";
									update_url = new_url + update_url.substring(pos, update_url.length());
								}
								mListener.setgetVersion(verOnServer);
							} else {
								Toast.makeText(MyApplication.getInstance(), R.string.update_is_new, Toast.LENGTH_SHORT)
										.show();
							}

						} else if (Constants.NETWORD_SHUTDOWN == ret) {
							Toast.makeText(MyApplication.getInstance(), R.string.check_network, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									MyApplication.getInstance(),
									R.string.failed_to_gain_the_latest_verion,
									Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// Quitting safely before loop lets loop handle messages already due and then
				// return, so the thread ends instead of waiting on its queue.
				Looper.myLooper().quitSafely();
				Looper.loop();
				proDialog.dismiss();
			}
		});
		verServer_th.start();
	}

	/** 处理下载进度与下载完成的消息 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that built this UpdateManager, because the no-argument Handler
			// binds to that thread's Looper.
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				downloadDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		}
	};

	/** 下载更新的apk. */
	public void downloadApp() {
		showDownloadDialog();
		Thread download = new Thread(new Runnable() {
			public void run() {
				// The download goes into a download subfolder, under the app's external files
				// directory if external storage is mounted, else under the download cache
				// directory.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String sdpath = mContext.getExternalFilesDir(null) + "/";
					mSavePath = sdpath + "download";
				} else {
					String dpath = Environment.getDownloadCacheDirectory() + "/";
					mSavePath = dpath + "download";
				}
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(update_url);

					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					is = conn.getInputStream();

					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(mSavePath, filename);
					fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];

					// The percent is recomputed after each read, so 51200 of 102400 bytes gives
					// 50. A read of zero or less ends the loop and sends DOWNLOAD_FINISH, which
					// starts installation.
					while (true) {
						int numread = is.read(buf);
						count += numread;
						progress = (int) (((float) count / length) * 100);
						mHandler.sendEmptyMessage(DOWNLOAD);
						if (numread <= 0) {
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
						// A cancel leaves the loop without DOWNLOAD_FINISH, so the partial file
						// stays on disk but is not installed.
						if (cancelUpdate) {
							break;
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (conn != null) {
						conn.disconnect();
					}
				}

			}
		});
		download.start();

	}

	/** 显示下载进度对话框. */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载...");

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.dialog_update_progress, null);

		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);

		builder.setView(v);

		// Confirm only hides the dialog, and the download keeps running.
		builder.setPositiveButton(R.string.update_ensure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});

		downloadDialog = builder.create();
		downloadDialog.show();
	}

	/** 安装apk. */
	private void installApk() {

		File apkfile = new File(mSavePath, filename);
		if (!apkfile.exists()) {
			return;
		}
		// The installer is opened with a file URI to the saved package and the package-archive
		// MIME type.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");

		// 清空数据
		MyApplication.getInstance().setClientId(null);
		MyApplication.getInstance().setCompleteLogin(false);

		mContext.startActivity(i);
	}

	/**
	 * Receives the server's version code after a successful check. Register it with
	 * setVerionListener before calling getVerOnServer.
	 */
	public interface onVersionListener {
		void setgetVersion(int version);
	}

	public static void setVerionListener(onVersionListener l) {
		mListener = l;
	}

}
