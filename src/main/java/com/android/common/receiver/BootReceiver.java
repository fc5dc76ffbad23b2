/*
 * Re-arms the keep-alive alarm after device boot, or after KeepAliveService broadcasts its destroy
 * action, unless the service already appears as running. Any other action is only logged.
 */
package com.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.common.service.KeepAliveService;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "cs-bootrcv";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "BootReceiver onReceive:" + (intent == null ? "" : intent.getAction()));
		// The destroy action string must stay equal to KeepAliveService.ACTION_APP_DESTROY, or
		// restarts after the service is destroyed stop happening.
		if (intent != null && (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || "com.alranix.cam.ivdriver.destroy".equals(intent.getAction())) && !KeepAliveService.isServiceRunning(context)) {
			KeepAliveService.startWorkingService(context, 0);

		}
	}
}
