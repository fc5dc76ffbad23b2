/*
 * Tests KeepAliveService and the receivers declared in the manifest through Robolectric's shadows
 * of AlarmManager, ConnectivityManager and ActivityManager. The first test takes the alarm that is
 * expected to be scheduled once the application is created and starts the service with its intent.
 * It checks the foreground notification and that only a Wi-Fi connectivity broadcast opens
 * MainActivity. It also checks that destroy ends the foreground state, broadcasts
 * ACTION_APP_DESTROY and stops reacting to Wi-Fi. The second test clears all alarms before each
 * broadcast and checks which actions schedule a new one, first with no service listed as running,
 * then with the service reported running.
 */
package com.android.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alranix.cam.ivdriver.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** The keep-alive service and the receivers that reschedule it. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    /**
     * Robolectric gives each test a fresh application, so the alarm scheduled at its start is
     * present again in each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Makes a connected network of the given type active and broadcasts the change; idle runs the
     * receivers on the main looper before returning.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmStartsForegroundServiceThatOpensMainOnWifiAndAnnouncesItsEnd() {
        // Robolectric never fires alarms by itself, so the test takes the start intent out of the
        // scheduled alarm's PendingIntent and starts the service with it.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class, alarm).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("keep alive", shadowOf(n).getContentText());
        assertEquals("Rear Wifi Camera", shadowOf(n).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clears activities started so far so the checks below see only what each broadcast
        // causes.
        shadowOf(app).clearNextStartedActivities();
        network(ConnectivityManager.TYPE_MOBILE);
        // Mobile data is expected to open nothing; the Wi-Fi broadcast below must open
        // MainActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
        network(ConnectivityManager.TYPE_WIFI);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The second test shows that this destroy broadcast reschedules the alarm while the
        // service is not running.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> KeepAliveService.ACTION_APP_DESTROY.equals(i.getAction())));
        shadowOf(app).clearNextStartedActivities();
        network(ConnectivityManager.TYPE_WIFI);
        // After destroy, Wi-Fi is expected to open nothing any more.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Sends the broadcast to the manifest's receivers and tells whether the alarm was scheduled again. */
    private boolean reschedules(String action) {
        ShadowAlarmManager shadow = shadowOf(alarms);
        // Cancels every alarm through its own PendingIntent, so an alarm seen afterwards can only
        // come from this broadcast.
        while (shadow.peekNextScheduledAlarm() != null) {
            alarms.cancel(shadow.peekNextScheduledAlarm().operation);
        }
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.peekNextScheduledAlarm() != null;
    }

    @Test
    public void receiversRescheduleOnlyWhileServiceIsNotRunning() {
        assertTrue(reschedules(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(reschedules(KeepAliveService.ACTION_APP_DESTROY));
        assertTrue(reschedules(ConnectivityManager.CONNECTIVITY_ACTION));
        // An action the receivers do not handle schedules nothing.
        assertFalse(reschedules("com.alranix.cam.ivdriver.other"));

        // Lists KeepAliveService as running; each of the three actions is then expected to leave
        // the alarm unscheduled.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, KeepAliveService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertFalse(reschedules(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(reschedules(KeepAliveService.ACTION_APP_DESTROY));
        assertFalse(reschedules(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
