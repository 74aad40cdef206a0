/*
 * Runs image downloads as a foreground service. Each start intent or bound call turns an image
 * into one DownloadTask per URL, and these run on a cached thread pool. Tasks report back through
 * local broadcasts. On completion, error or cancellation, the receiver drops the matching task and
 * refreshes the count in the notification. When no tasks remain, it stops the service. CANCEL_ALL
 * only flags tasks, and their own CANCEL_SUCCESS broadcasts then empty the list.
 */
package com.dallator.cnArcher.features.download;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
	private static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * startForeground and updateNotification share this id, so each update replaces the foreground
	 * notification instead of adding another one.
	 */
	private static final int NOTIFICATION_ID = 1337;
	private final IBinder binder = new SvcBinder();
	/**
	 * Holds one entry per URL in flight; it is created in onCreate and shrinks as the receiver
	 * handles task broadcasts.
	 */
	private List<DownloadTask> tasks;
	private ExecutorService executor;

	/**
	 * Registered with LocalBroadcastManager in onCreate, so it hears only broadcasts sent inside
	 * this app, such as those from DownloadTask.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			InstallerLog.i(TAG, "Broadcast Received: " + action);
			if (!TextUtils.isEmpty(action)) {
				switch(action){
					case "DOWNLOAD_COMPLETE":
					case "DOWNLOAD_ERROR":
					case "CANCEL_SUCCESS":
						String filename = intent.getStringExtra("ImageURI");
						// Removes only the first task whose URL matches. The break is required
						// because continuing to iterate after remove would throw
						// ConcurrentModificationException.
						for (DownloadTask task : tasks) {
							if (task.getUrl().equals(filename)) {
								tasks.remove(task);
								break;
							}
						}
						// Example: with three tasks, one completion leaves two and the plural text
						// is redrawn with count 2. The last completion empties the list, posts the
						// finished message and stops the service.
						if (tasks.size() == 0) {
							stopForeground(true);
							updateNotification("Downloads finished.");
							stopSelf();
						} else {
							updateNotification(getResources()
									.getQuantityString(R.plurals.downloading_img, tasks.size(), tasks.size()));
						}
						break;
					case "CANCEL_ALL":
						// Only sets each task's cancel flag; the tasks are removed later, when
						// each one broadcasts CANCEL_SUCCESS.
						for(int i= tasks.size()-1; i>=0; i--){
							tasks.get(i).cancel();
						}
						break;
				}
			}
		}
	};

	/**
	 * Scans the running services for this class's name.
	 */
	public static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) CambiumApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
				if (DownloadService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	public class SvcBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override public void onCreate() {
		executor = Executors.newCachedThreadPool();
		tasks = new ArrayList<>();
		IntentFilter bf = new IntentFilter();
		// Local
		bf.addAction("DOWNLOAD_COMPLETE");
		bf.addAction("DOWNLOAD_ERROR");
		bf.addAction("CANCEL_SUCCESS");
		bf.addAction("CANCEL_ALL");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, bf);
	}

	/**
	 * START_REDELIVER_INTENT makes the system resend the last intent if the process is killed, so
	 * the same START_DOWNLOAD can arrive again.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return START_REDELIVER_INTENT;
	}

	@Override public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override public void onDestroy() {
		InstallerLog.d(TAG, "onDestroy");
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		executor.shutdown();
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		// Enters the foreground before handling the action; updateNotification later replaces this
		// text under the same id.
		startForeground(NOTIFICATION_ID, getNotification("Download S/W Images…"));

		String action = intent.getAction();

		// Null for actions that carry no image. startDownload and cancelDownload then do nothing,
		// because instanceof is false for null.
		BaseSoftwareImage baseSoftwareImage = intent.getParcelableExtra("EXTRA_IMG");

		if("START_DOWNLOAD".equals(action)) {
			startDownload(baseSoftwareImage);
		} else if("CANCEL_DOWNLOAD".equals(action)) {
			cancelDownload(baseSoftwareImage);
		} else if("ACTION_DOWNLOAD_STATUS".equals(action)) {
			getDownloadingURLs();
		} else if("DOWNLOAD_ALL".equals(action)) {
			ArrayList<BaseSoftwareImage> baseSoftwareImages = intent.getParcelableArrayListExtra("EXTRA_DATA");
			downloadAll(baseSoftwareImages);
		}

		// Stops at once when no task is in flight, for example after a cancel or status request
		// while nothing is downloading.
		if (tasks.isEmpty()) {
			stopForeground(true);
			stopSelf();
		}
	}

	public void downloadAll(ArrayList<BaseSoftwareImage> downloadList){

		for (BaseSoftwareImage baseSoftwareImage : downloadList) {
			startDownload(baseSoftwareImage);
		}

	}

	/**
	 * A single image yields one task and a multi image yields one task per data-set entry; any
	 * other type is ignored.
	 */
	public void startDownload(BaseSoftwareImage baseSoftwareImage){
		if (baseSoftwareImage instanceof SingleSoftwareImage) {
			String filename = ((SingleSoftwareImage) baseSoftwareImage).getUrl();
			handleDownload(filename);
		} else if(baseSoftwareImage instanceof MultiSoftImage){
			for (Img img : ((MultiSoftImage) baseSoftwareImage).getDataSet()) {
				String filename = img.url;
				handleDownload(filename);
			}
		}
	}

	public void cancelDownload(BaseSoftwareImage baseSoftwareImage){
		if (baseSoftwareImage instanceof SingleSoftwareImage) {
			String filename = ((SingleSoftwareImage) baseSoftwareImage).getUrl();
			handleCancellation(filename);
		} else if(baseSoftwareImage instanceof MultiSoftImage){
			for (Img img : ((MultiSoftImage) baseSoftwareImage).getDataSet()) {
				String filename = img.url;
				handleCancellation(filename);
			}
		}
	}

	/**
	 * The task is added to the list before it is executed, so its finishing broadcast finds it
	 * there.
	 */
	private void handleDownload(String filename) {
		DownloadTask task = new DownloadTask(filename);
		tasks.add(task);

		executor.execute(task);
		updateNotification(getResources()
				.getQuantityString(R.plurals.downloading_img, tasks.size(), tasks.size()));
	}

	/**
	 * Only flags the first task with a matching URL. That task stops at its next check and
	 * broadcasts CANCEL_SUCCESS, which removes it from the list.
	 */
	private void handleCancellation(String filename) {
		for (DownloadTask task : tasks) {
			if (task.getUrl().equals(filename)) {
				task.cancel();
				break;
			}
		}
	}

	/**
	 * Returns a new list of the in-flight URLs, in the order they were queued.
	 */
	public List<String> getDownloadingURLs() {
		List<String> urls = new ArrayList<>();
		for(int i=0; i<tasks.size(); i++){
			urls.add(tasks.get(i).getUrl());
		}
		return urls;
	}

	/**
	 * The channel id and name are both the app name. On Android O and later the builder's channel
	 * must exist, so it is created before every build.
	 */
	private Notification getNotification(String message) {

		String title = getString(R.string.app_name);
		int notificationPriority = NotificationManager.IMPORTANCE_DEFAULT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(title, title, notificationPriority);
			notificationChannel.setDescription(getString(R.string.app_name));
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, title)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT);

		return notificationBuilder.build();
	}

	private void updateNotification(String message) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		notificationManager.notify(NOTIFICATION_ID, getNotification(message));
	}
}
