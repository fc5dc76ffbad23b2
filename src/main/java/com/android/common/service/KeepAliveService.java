/*
 * Keeps the app alive through a repeating wakeup alarm that starts this service every five
 * minutes. While the service runs, it listens for connectivity changes and opens MainActivity
 * whenever Wi-Fi is connected. On each start it may also move itself to the foreground with a
 * notification. When destroyed it broadcasts ACTION_APP_DESTROY, which BootReceiver answers by
 * re-arming the alarm, so the alarm, the service and the receivers keep restarting one another.
 */
package com.android.common.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.alranix.cam.ivdriver.App;
import com.alranix.cam.ivdriver.MainActivity;
import com.alranix.cam.ivdriver.NetUtils;
import com.alranix.cars.iveco_cam.R;

import java.util.List;

public class KeepAliveService extends Service {

	private static boolean sWifiConnected;
	private static String TAG = "cs-srv";
	
	private static final long INTERVAL = 5 * 60 * 1000;
	private static final String ACTION_ALIVE_EVENT = "action.keepalive.event";
	public static final String ACTION_APP_DESTROY = "com.alranix.cam.ivdriver.destroy";
	
	/**
	 * Upper bound passed to getRunningServices; if the system lists more services than this, this
	 * one might not be found.
	 */
	private static final int MAX_SERVICE_INQUERY_NUM = 256;
	
	/**
	 * 启动工作服务
	 * @param delayTime 延后执行时间
	 */
	public static void startWorkingService(Context context, long delayTime) {
		// The request code 1 and the action are the same here and in closeWorkingService, which
		// makes the PendingIntents equal. Because of that, setRepeating replaces any earlier alarm
		// instead of adding another, and cancel matches it. Example: a delayTime of 0 fires now
		// and then every 300000 ms.
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		Intent intent = new Intent(context, KeepAliveService.class);
        intent.setAction(ACTION_ALIVE_EVENT);
        PendingIntent pi = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delayTime, INTERVAL, pi);
	}
	
	/**
	 * 关闭工作服务
	 */
	public void closeWorkingService(Context context) {
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		Intent intent = new Intent(context, KeepAliveService.class);
        intent.setAction(ACTION_ALIVE_EVENT);
        PendingIntent pi = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        stopSelf();
	}
	
	/**
	 * Scans the running services for this class in this app's package; an empty list returns
	 * false.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(MAX_SERVICE_INQUERY_NUM);
		int listSize = list.size(); 
		if (listSize != 0) {
			for (int i = 0; i < listSize; i++) {
				ComponentName cn = list.get(i).service;
				if (cn == null) {
					continue;
				}
				
				String className = cn.getClassName();
				if (KeepAliveService.class.getName().equals(className) && context.getPackageName().equals(cn.getPackageName())) {
					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. Both calls must stay paired, because
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		
		private static final String TAG = "cs-service";
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "NetworkReceiver intent :" + intent);
			handleNetChangeEvent(context);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand:" + (intent == null ? "" : intent.getAction()));
		if (App.isSSIDValid(getApplicationContext())) {
			keepToForeground(this);
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes the notification posted by keepToForeground.
		stopForeground(true);
		unregisterReceiver(mNetworkReceiver);
		// Picked up by BootReceiver, which restarts the alarm once the service no longer shows as
		// running.
		Intent intent = new Intent(ACTION_APP_DESTROY);
		sendBroadcast(intent);
	}
	
	private void keepToForeground(Context c) {
		Notification.Builder builder = new Notification.Builder(c).setTicker(
				getString(R.string.app_name)).setSmallIcon(R.drawable.app);

		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText("keep alive");
		PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		builder.setContentIntent(pendingintent);
		
		// startForeground needs a notification id other than 0, else the service stays in the background.
		startForeground(1, builder.getNotification());
	}
	
	/**
	 * Runs on every connectivity broadcast that arrives while Wi-Fi is connected, so MainActivity
	 * can be started many times. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from
	 * a context that is not an activity.
	 */
	private void handleNetChangeEvent(Context c) {
		if (NetUtils.isWifiConn(c)) {
			Intent i = new Intent(c, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		}
	}
}
