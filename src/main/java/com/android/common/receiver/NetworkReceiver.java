/*
 * Re-arms the keep-alive alarm on any broadcast delivered here, whatever its action, whenever
 * KeepAliveService is not listed as running.
 */
package com.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.common.service.KeepAliveService;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!KeepAliveService.isServiceRunning(context)) {
            KeepAliveService.startWorkingService(context, 0);
        }

    }

}
