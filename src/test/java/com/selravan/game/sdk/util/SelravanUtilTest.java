/*
 * Exercises SelravanUtil under Robolectric against a real activity. It covers URL choice by
 * environment and adult flag, small map and string helpers, version and update checks driven by
 * SelravanSdkCore, free-storage math, the logout flows, network state and the error dialog.
 * Shadows of the package manager, StatFs, alarm and connectivity services let each input be set
 * and each effect be read back. SelravanSdk and SelravanSdkCore hold static state, so every test
 * that depends on them sets them itself first.
 */
package com.selravan.game.sdk.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.core.SelravanSdkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SelravanUtilTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void endpointsFollowEnvironmentAndAdult() {
        // The environment picks the host: develop gives a stage host, sandbox an sbox host and
        // production the plain www host. Methods that take the flag also use it to choose the
        // portal domain.
        assertEquals("https://stage-mobileapi.adultportal.example/", SelravanUtil.getSelravanApiEndpoint("develop"));
        assertEquals("https://sbox-osapi.gameportal.example/social_android/rest/", SelravanUtil.getSocialEndpoint("sandbox"));
        assertEquals("sbox-www.adultportal.example", SelravanUtil.getMenuDomain("sandbox", true));
        assertEquals("https://www.adultportal.example/home/", SelravanUtil.getTopUrl("production", true));
        assertEquals("https://stage-frontend.gameportal.example/members/cart/purchase/gold/",
                SelravanUtil.getGoldPurchaseUrl("develop", false));
    }

    @Test
    public void helpers() {
        // getInt falls back to the default when the key is absent, join turns mixed elements into
        // text, and isEmpty treats the literal text "null" as empty.
        assertEquals(7, SelravanUtil.getInt(Map.of("level", 7), "level", -1));
        assertEquals(-1, SelravanUtil.getInt(Map.of("level", 7), "gold", -1));
        assertEquals("a,1,b", SelravanUtil.join(Arrays.asList("a", 1, "b"), ","));
        assertTrue(SelravanUtil.isEmpty("null"));
        assertFalse(SelravanUtil.isEmpty("x"));
    }

    @Test
    public void versionOfTheAppAndUnknownPackage() {
        setAppVersion(42);
        assertEquals(42, SelravanUtil.getVersionCode(activity));
        assertNull(SelravanUtil.getPackageInfo(activity, "com.example.unknown"));
    }

    @Test
    public void updateCheckAgainstVersionConfig() {
        setAppVersion(5);
        // A config whose code equals the installed one shows no dialog, even when it is marked as
        // forced.
        SelravanSdkCore.setVersionConfig(new SelravanSdkCore.VersionConfig(5, true, "", ""));
        assertFalse(SelravanUtil.isShowUpdateDialog(activity));

        SelravanSdkCore.setVersionConfig(new SelravanSdkCore.VersionConfig(6, false, "", ""));
        // A newer code shows the dialog, and opting out of the next prompt hides an optional
        // update but not a forced one.
        assertTrue(SelravanUtil.isShowUpdateDialog(activity));
        SelravanUtil.setShowNextUpdateDialog(activity, false);
        assertFalse(SelravanUtil.isShowUpdateDialog(activity));

        SelravanSdkCore.setVersionConfig(new SelravanSdkCore.VersionConfig(6, true, "", ""));
        assertTrue(SelravanUtil.isShowUpdateDialog(activity));
    }

    @Test
    public void freeStorage() {
        // The fake /data volume has 10 available blocks of 4096 bytes, so 40959 bytes fit and
        // 40960 don't, which means the check needs strictly more free space than is asked for; an
        // empty path gives false even for zero bytes.
        ShadowStatFs.registerStats("/data", 100, 10, 10);
        assertTrue(SelravanUtil.isEnoughFreeStorageAvailable("/data", 10 * 4096 - 1));
        assertFalse(SelravanUtil.isEnoughFreeStorageAvailable("/data", 10 * 4096));
        assertFalse(SelravanUtil.isEnoughFreeStorageAvailable("", 0));
    }

    @Test
    public void logoutAndExit() {
        // The sandbox environment together with the adult flag decides which logout URL is opened.
        SelravanSdk.init(new SelravanSdk.Settings("sandbox", true));
        SharedPreferences pref = saveToken();
        SelravanUtil.logoutAndExit(activity, activity);
        assertLoggedOut(pref, "You are now logging out and exiting....", "https://sbox-www.adultportal.example/logout");
    }

    @Test
    public void logoutAndRestartSchedulesLaunch() {
        SelravanSdk.init(new SelravanSdk.Settings("production", false));
        // The launcher activity is registered with a MAIN/LAUNCHER filter so that logoutAndRestart
        // can find what to relaunch.
        ComponentName launcher = new ComponentName(activity, "com.example.game.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        SharedPreferences pref = saveToken();
        // This time is taken before the call, so the alarm check allows for however long the
        // logout takes.
        long now = System.currentTimeMillis();

        SelravanUtil.logoutAndRestart(activity, activity);

        assertLoggedOut(pref, "You are now logging out and restarting....", "https://www.gameportal.example/logout");
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The relaunch is expected at least one second after the call, on the wall-clock RTC
        // alarm, as an immutable PendingIntent for the launcher component.
        assertTrue(alarm.getTriggerAtMs() >= now + 1000);
        assertEquals(launcher, shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertTrue(shadowOf(alarm.operation).isImmutable());
    }

    @Test
    public void networkCheck() {
        // A CONNECTED active network counts as connected, while DISCONNECTED or no active network
        // at all does not.
        assertEquals(true, isConnected(NetworkInfo.State.CONNECTED));
        assertEquals(false, isConnected(NetworkInfo.State.DISCONNECTED));
        assertEquals(false, isConnected(null));
    }

    @Test
    public void errorDialogButtons() {
        // A non-fatal error's OK closes the dialog and finishes the activity, while a fatal one
        // moves the task back and kills the process; the button labels show which case applies.
        SelravanUtil.showErrorDialog(activity, "Error", "Server down", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server down", shadowOf(dialog).getMessage());
        assertEquals("OK (Close)", clickPositive(dialog));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        SelravanUtil.showErrorDialog(activity, "Error", "Fatal", true);
        assertEquals("OK (Close App)", clickPositive(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    static CharSequence clickPositive(AlertDialog dialog) {
        // Button clicks are delivered through the main looper, so idling it lets dismissals and
        // finishes happen before the caller checks them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText();
    }

    private boolean isConnected(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null state removes the active network entirely; any other state installs a Wi-Fi
        // network info carrying that state.
        shadowOf(manager).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.IDLE, ConnectivityManager.TYPE_WIFI, 0, true, state));
        return SelravanUtil.checkNetworkConnect(activity);
    }

    private void setAppVersion(long code) {
        // Writes the long version code straight into the stored package info for this app, which
        // getVersionCode and later lookups then see.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(code);
    }

    private SharedPreferences saveToken() {
        SharedPreferences pref = activity.getSharedPreferences("SaveLoginInfo", Context.MODE_PRIVATE);
        // commit writes synchronously, so the token is in place before the logout runs.
        pref.edit().putString("autoLoginToken", "token").commit();
        return pref;
    }

    private void assertLoggedOut(SharedPreferences pref, String toast, String logoutUrl) {
        // Each logout must clear the saved token, show its toast, finish the activity and start a
        // view of its logout URL.
        assertFalse(pref.contains("autoLoginToken"));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(logoutUrl, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
