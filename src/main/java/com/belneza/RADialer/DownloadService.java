/*
 * Downloads radialer.apk into a RADialer folder on external storage and opens it with the package
 * installer, running each request on the IntentService worker thread. onHandleIntent reads the URL
 * from the ApkUrl extra and sets RA_START_PROVISIONING to 1 while the download runs. If RASTunnel
 * reports a connection it uses the native tunnel path, downloadFlow, whose progress arrives
 * through progressUpdate from DownloadServiceDelegate; otherwise it uses a direct
 * HttpURLConnection path, download. Both paths share inProgress, the volatile isCancelled flag set
 * by setCancelled, and one status-bar notification from showNotification, whose progress updates
 * are limited to one per 250 ms. getservice exposes the running instance between onCreate and
 * onDestroy.
 */
package com.belneza.RADialer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.rastunnel.RASTunnel;
import com.belneza.RADialer.jni.rastunnel.SyncHttpTunnel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService implements
		DownloadServiceDelegate {

	/**
	 * The Constants are used to update UI
	 */
	public static final String DOWNLOADING_KEY = "downloading";

	private final static int DOWNLOAD_FAILED = 2;
	private static final int DELAY_PROGRESS_BAR_UPDATION = 0;
	private static final int DELAY_PROGRESS_BAR_UPDATION_TIME = 250;
	private static final int DOWNLOADING = 0;
	private static final int DOWNLOAD_COMPLETED = 1;

	private static final int DOWNLOAD_CANCELLED = 3;

	private String path = "";
	private NotificationManager notificationMgr;
	/**
	 * Whole percent from 0 to 100; the fraction is truncated.
	 */
	private int inProgress = 0;
	private static final int DOWNLOAD_NOTIFICATION_ID = 0;
	/**
	 * Volatile because setCancelled may run on another thread while the worker thread reads the
	 * flag.
	 */
	private volatile boolean isCancelled = false;
	private static final String DOWNLOAD_NOTIFICATION_TAG = "download_notification";
	/**
	 * Shown as the status text of the failure notification instead of the title.
	 */
	private String downloadFailedReason = "";
	private Notification mNotification;
	/**
	 * 
	 * @return inProgress value;
	 */
	public int getInProgress() {
		return inProgress;
	}

	/**
	 * Set cancelled bolean value.
	 */
	public void setCancelled() {
		// download checks the flag before writing each 1,024-byte chunk; downloadFlow checks it
		// only after the whole tunnel download returns.
		isCancelled = true;
	}

	/**
	 * Remove all notifications.
	 */
	public void removeAllNotification() {
		notificationMgr.cancelAll();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	public DownloadService() {
		super("DownloadService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String tempUrl = intent.getStringExtra("ApkUrl");

		if (tempUrl != null && !TextUtils.isEmpty(tempUrl)) {

			// Raised before either download path and reset to 0 after it returns.
			configMgr.setIntValue(configMgr.RAConfigGroupCommon,
					configParams.RA_START_PROVISIONING, 1);
			if (tunnel.IsTunnelConnected()) {
				downloadFlow(tempUrl);
			} else {
				download(tempUrl);
			}

			configMgr.setIntValue(configMgr.RAConfigGroupCommon,
					configParams.RA_START_PROVISIONING, 0);

		} else {
			downloadFailedReason = "No image Url!";
			showNotification(DOWNLOAD_FAILED);
			stopSelf();
		}
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so getservice returns null when the service is not
	 * running.
	 */
	private static DownloadService mService = null;
	private RASTunnel tunnel = new RASTunnel();

	@Override
	public void onCreate() {
		CrashHandler.Install();
		mService = this;

		// Must be set before any showNotification call, because notify is called on it.
		notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		mService = null;
		super.onDestroy();
	}

	/**
	 * Gets the service.
	 * 
	 * @return the service
	 */
	public static DownloadService getservice() {
		return mService;
	}

	/**
	 * Handles the DowbLoad process through native code with Native Code.
	 * 
	 * @param apkUrl
	 */
	public void downloadFlow(String apkUrl) {

		Boolean downloadSuccess = true;
		String fileName = "radialer.apk";
		path = Environment.getExternalStorageDirectory() + "/RADialer/";
		File dirFile = new File(path);
		dirFile.mkdirs();
		File outputFile = new File(dirFile, fileName);

		// An old file is deleted and recreated empty; if creation fails, the download is not
		// attempted.
		if (outputFile.exists()) {
			outputFile.delete();
			try {
				outputFile.createNewFile();
			} catch (IOException e) {

				e.printStackTrace();
				downloadFailedReason = e.getMessage();
				showNotification(DOWNLOAD_FAILED);
				downloadSuccess = false;
			}
		}
		if (downloadSuccess) {

			path = outputFile.getPath();
			showNotification(DOWNLOADING);

			try {

				// A nonzero return counts as failure; progress reaches this object's
				// progressUpdate while the call runs.
				if (SyncHttpTunnel.downloadImage(apkUrl, outputFile, this) != 0) {
					downloadFailedReason = getString(R.string.notification_download_new_version_failed);
					showNotification(DOWNLOAD_FAILED);
					downloadSuccess = false;

				}
			} catch (IOException e) {
				e.printStackTrace();
				downloadFailedReason = e.getMessage();
				showNotification(DOWNLOAD_FAILED);
				downloadSuccess = false;
			} // catch.

			if (downloadSuccess) {
				// A cancel during a tunnel download leaves the finished file on disk but skips the
				// install.
				if (!isCancelled) {
					showNotification(DOWNLOAD_COMPLETED);
					doUpdate(outputFile);
				} else {
					showNotification(DOWNLOAD_CANCELLED);
				}
			}

		} // if.

		stopSelf();

	}// do download flow.

	@Override
	public void progressUpdate(int total, int downloaded) {

		// When the total is unknown, 4,500,000 bytes is assumed. For example, 2,250,000 bytes
		// downloaded reports 50.
		if (total == 0)
			total = 4500000;

		int tmpPro = inProgress;
		// Dividing as float before multiplying keeps fractions. For example, 1,000,000 of
		// 4,000,000 gives 25 rather than an integer quotient of 0.
		inProgress = (int) (((float) downloaded / total) * 100);

		if (inProgress != tmpPro) {
			showNotification(DOWNLOADING);
		}

	}

	/**
	 * Handles the DowbLoad process through with HttpURLConnection.
	 * 
	 * @param apkUrl
	 */
	public void download(String apkUrl) {

		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		try {

			String fileName = "radialer.apk";
			URL url = new URL(apkUrl);
			connection = (HttpURLConnection) HttpInstrumentation
					.openConnection(url.openConnection());
			connection.setRequestMethod("GET");
			connection.connect();
			// getContentLength returns -1 when the server sends no length.
			int fileLength = connection.getContentLength();

			// With a length of -1, any positive free space passes the check.
			if (!isAvailableSpaceForDownload(fileLength)) {
				downloadFailedReason = getString(R.string.alert_dialog_download_no_space);
				showNotification(DOWNLOAD_FAILED);
			} else {
				path = Environment.getExternalStorageDirectory() + "/RADialer/";
				File dirFile = new File(path);
				dirFile.mkdirs();
				File outputFile = new File(dirFile, fileName);

				path = outputFile.getPath();
				// Opening the stream truncates any earlier file of the same name.
				output = new FileOutputStream(outputFile);
				input = connection.getInputStream();
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				int tmpPro;
				showNotification(DOWNLOADING);
				while ((count = input.read(data)) != -1) {

					if (!isCancelled) {
						tmpPro = inProgress;
						output.write(data, 0, count);
						total += count;
						// Without a known length, the percent keeps its last value and the
						// notification does not advance.
						if (fileLength > 0)
							inProgress = (int) (((float) total / fileLength) * 100);

						if (inProgress != tmpPro) {
							showNotification(DOWNLOADING);
						}

					} else {
						// Breaking out leaves the partial file on disk.
						break;
					}

				}

				if (!isCancelled) {
					showNotification(DOWNLOAD_COMPLETED);
					doUpdate(outputFile);
				} else {
					showNotification(DOWNLOAD_CANCELLED);
				}
			} // else. (enough space )

		} catch (IOException e) {

			downloadFailedReason = e.getMessage();
			showNotification(DOWNLOAD_FAILED);
		} finally {
			// Closes the streams, disconnects and stops the service on every path, including the
			// no-space and IOException paths. A failed close replaces any notice already shown
			// with a failure.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				downloadFailedReason = e.getMessage();
				showNotification(DOWNLOAD_FAILED);
			}

			if (connection != null)
				connection.disconnect();
			stopSelf();
		}
	}

	private Notification createNotification(String tickerText,
			boolean autoCancel) {
		long when = System.currentTimeMillis(); // notification time
		CharSequence contentText = ""; // message text
		Intent notificationIntent = new Intent(this, RADialer.class);

		// Only the in-progress notification marks the RADialer intent with DOWNLOADING_KEY.
		if (tickerText.equals(getString(R.string.notification_downloading_new_version))) {

			notificationIntent.putExtra(DOWNLOADING_KEY, true);
		}

		Notification notification = new Notification(
				R.drawable.notification_icon, tickerText, when);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, so the latest extras replace the earlier ones.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentView = new RemoteViews(this.getPackageName(),
				R.layout.download_progress);
		notification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.notification_icon);
		notification.contentView.setTextViewText(R.id.status_percent, "0 %");
		notification.contentView.setTextViewText(R.id.status_text, contentText);
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0,
				false);

		notification.contentIntent = contentIntent;

		if (autoCancel) {
			// Finished, failed and cancelled notices are dismissed when tapped; the in-progress
			// one stays.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

		}

		return notification;
	}

	/**
	 * Shows or updates the download notification for the given state.
	 * 
	 * @param key
	 */
	private void showNotification(int key) {
		String stringDownloading = "";
		switch (key) {
		case DOWNLOADING:
			
			// A pending message marks an update within the last 250 ms, and progress changes
			// during that window are dropped. For example, changes 100 ms and 200 ms after an
			// update are skipped, and the next change after 250 ms is shown.
			if (!mHandler.hasMessages(DELAY_PROGRESS_BAR_UPDATION)) {
				
				stringDownloading = getString(R.string.notification_downloading_new_version);
				
				// Built once and reused, so each progress update changes the same RemoteViews
				// before notify replaces the shown notification.
				if (mNotification == null) 
					mNotification = createNotification(stringDownloading, false);
				
				setStatusText(stringDownloading); 
				setProgress(inProgress);
				mHandler.sendEmptyMessageDelayed(DELAY_PROGRESS_BAR_UPDATION, 250);

			} else {
				return;
			}
			break;
		case DOWNLOAD_COMPLETED:

			stringDownloading = getString(R.string.notification_download_new_version_completed);
			// Terminal states always build a fresh auto-cancelling notification, and the final one
			// sets the bar to 100.
			mNotification = createNotification(stringDownloading, true);
			setStatusText(stringDownloading);
			setProgress(100);
			
			break;
		case DOWNLOAD_FAILED:
			
			stringDownloading = getString(R.string.notification_download_new_version_failed);
			mNotification = createNotification(stringDownloading, true);
			setProgress(inProgress);
			setStatusText(downloadFailedReason);
			break;
		case DOWNLOAD_CANCELLED:
			
			stringDownloading = getString(R.string.notification_download_new_version_cancelled);
			mNotification = createNotification(stringDownloading, true);
			setStatusText(stringDownloading);
			setProgress(inProgress);
			break;

		default:
			AxLog.w("DownloadService.showNotification(): Ignoring notification with unexpected key. key=%d\n", key);
			return;
		}

		// set tag as DOWNLOAD_NOTIFICATION_TAG
		notificationMgr.notify(DOWNLOAD_NOTIFICATION_TAG, DOWNLOAD_NOTIFICATION_ID, mNotification);

	}

	// Pending messages only throttle progress updates; nothing is handled
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * update progress on Status Bar
	 * 
	 * @param progress
	 */
	private void setProgress(int progress) {
		// Needs mNotification to be non-null; showNotification creates it before calling.
		mNotification.contentView.setProgressBar(R.id.status_progress, 100,
				progress, false);
		mNotification.contentView.setTextViewText(R.id.status_percent,
				String.format("%d %%", progress));

	}

	/**
	 * update string on Status Bar
	 * 
	 * @param message
	 */
	private void setStatusText(String message) {
		mNotification.contentView.setTextViewText(R.id.status_text, message);
	}

	/**
	 * installing the downloaded Application
	 * 
	 * @param apk
	 */
	private void doUpdate(File apk) {
		Intent update = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
		update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		update.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		startActivity(update);
	}

	/**
	 * Checks whether external storage has room for the download.
	 * 
	 * @param fileLength
	 * @return true if there is enough free space
	 */
	private boolean isAvailableSpaceForDownload(int fileLength) {
		File path = Environment.getExternalStorageDirectory();
		float freeBytesInternal = bytesAvailable(path);
		boolean result = false;
		// Free space must be strictly larger than the length.
		if (freeBytesInternal > 0 && freeBytesInternal > fileLength) {
			result = true;
		}
		return result;
	}

	/**
	 * Free bytes on the file system holding the given file.
	 * 
	 * @param f
	 * @return available bytes
	 */
	@SuppressWarnings("deprecation")
	private float bytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		// Casting to long before multiplying avoids int overflow. For example, 4,096-byte blocks
		// times 1,000,000 is 4,096,000,000 bytes, beyond the int range.
		long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		return bytesAvailable;
	}
}
