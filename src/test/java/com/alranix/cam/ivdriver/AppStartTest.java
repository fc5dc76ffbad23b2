/*
 * Checks app start-up and how MainActivity sets up the phone's hotspot, reading results from
 * Robolectric's shadowed AlarmManager, WifiManager and dialogs. Each chooser button must lead to
 * MainActivity with its own SSID and password. A first launch must show a prompt instead of
 * starting the hotspot. A later launch must start the hotspot, then turn Wi-Fi back on after the
 * activity is destroyed.
 */
package com.alranix.cam.ivdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.alranix.cars.iveco_cam.R;
import com.android.common.service.KeepAliveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The app's start, the chooser and MainActivity's hotspot. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void appStartSchedulesKeepAliveAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm was set while the application started, before any test code ran; its
        // PendingIntent is opened to read the component it targets.
        Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(KeepAliveService.class.getName(), alarm.getComponent().getClassName());
    }

    @Test
    public void eachChooserButtonOpensMainActivityWithItsHotspot() {
        // Marks the app as already opened, so MainActivity skips the first-launch prompt and
        // starts the hotspot at once.
        App.setFirstOpened(app, false);
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        String[][] networks = {{"Rear Wifi Camera", "12345678"}, {"V-Car", "88888888"}, {"lab-ap", "PASSWORD_PLACEHOLDER"}};
        for (int b = 0; b < buttons.length; b++) {
            LoadingActivity chooser = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            chooser.findViewById(buttons[b]).performClick();
            // The chooser finishes itself and passes the choice to MainActivity through the
            // started intent.
            assertTrue(chooser.isFinishing());
            Intent next = shadowOf(chooser).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
            WifiConfiguration hotspot = wifi.getWifiApConfiguration();
            assertEquals(networks[b][0], hotspot.SSID);
            assertEquals(networks[b][1], hotspot.preSharedKey);
            // Each MainActivity is torn down before the next button is tried.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void firstLaunchPromptsThenLaterLaunchRunsHotspot() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The positive button opens the system settings screen, and no hotspot gets configured on
        // a first launch.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(first.get()).getNextStartedActivity().getAction());
        assertEquals(null, wifi.getWifiApConfiguration());
        first.pause().stop().destroy();

        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Rear Wifi Camera", wifi.getWifiApConfiguration().SSID);
        // Starting the hotspot turned Wi-Fi off; 600 ms after destroy, Wi-Fi must be on again.
        assertFalse(wifi.isWifiEnabled());
        later.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(wifi.isWifiEnabled());
    }
}
