/*
 * These Robolectric tests run the launcher's routing, its playlist-reload rules and the boot
 * receiver's autostart gate. The rules are driven through the files they read and write. The
 * launch helper starts AccessActivity and polls until another screen is in front. That lets the
 * routing tests assert which screen the access answer led to. reloads() isolates one onCreate pass
 * by clearing chListUpdate first.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixnolix.app.common.App;
import ixnolix.app.common.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessActivityTest extends HostTest {

    /**
     * Polls until the front activity is no longer the launcher or ms runs out; on timeout the
     * launcher itself is returned, and the caller's class assertion then fails.
     */
    private Activity launch(long ms) throws Exception {
        Activity front = Robolectric.buildActivity(AccessActivity.class).setup().get();
        long end = System.currentTimeMillis() + ms;
        while (front instanceof AccessActivity && System.currentTimeMillis() < end) {
            front = follow(front, 100);
        }
        return front;
    }

    @Test
    public void unregisteredDeviceGetsTheTrialExpiredScreenWithItsMac() throws Exception {
        // The access check runs in an AsyncTask, so the wait allows up to 10 s.
        Activity front = launch(10000);
        assertEquals(TrialExpiredActivity.class, front.getClass());
        String mac = ((TextView) front.findViewById(R.id.macAddress)).getText().toString();
        // The trial screen must show the same MAC that the access check posts.
        assertEquals(ixnolix.app.common.DeviceInfo.buildDeviceInfo().optString("mac"), mac);
    }

    @Test
    public void playStoreInstallGetsTheBillingScreen() throws Exception {
        // installerName is a static field, so it is set before launch to steer an unregistered
        // answer to billing.
        App.installerName = "com.android.vending";
        assertEquals(InAppBillingActivity.class, launch(10000).getClass());
    }

    private boolean reloads() {
        FileStorage.deleteFile("chListUpdate");
        // create() alone runs onCreate, where the reload decision writes chListUpdate; deleting
        // the file first makes the result reflect this pass only.
        Robolectric.buildActivity(AccessActivity.class).create();
        return FileStorage.fileExists("chListUpdate");
    }

    @Test
    public void playlistReloadFollowsPendingUpdateAndInterval() {
        long now = System.currentTimeMillis() / 1000;
        FileStorage.writeFile("plistTime", String.valueOf(now - 3600));
        // Default interval (24 h) not passed
        assertFalse(reloads());
        FileStorage.writeFile("plistUpdate", "1");
        // A pending plistUpdate forces a reload even within the interval; the flag is then
        // consumed and plistTime is reset to now or later.
        assertTrue(reloads());
        assertFalse(FileStorage.fileExists("plistUpdate"));
        long written = Long.parseLong(FileStorage.readFile("plistTime"));
        assertTrue(written >= now);
        // "1 h" passed since plistTime
        FileStorage.writeFile("plistRefresh", "2");
        // 3601 s is just over the 3600 s of "1 h", so the age alone triggers the reload.
        FileStorage.writeFile("plistTime", String.valueOf(now - 3601));
        assertTrue(reloads());
        // "Manual": only a pending update reloads
        FileStorage.writeFile("plistRefresh", "1");
        // A zero plistTime would trip any hourly interval; under "Manual" the age is ignored and
        // no flag is pending.
        FileStorage.writeFile("plistTime", "0");
        assertFalse(reloads());
    }

    @Test
    public void bootStartsTheLauncherOnlyWithAutostartOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        BootReceiver receiver = new BootReceiver();
        FileStorage.writeFile("autoStart", "0");
        receiver.onReceive(RuntimeEnvironment.getApplication(), boot);
        // With autoStart off, the receiver starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        FileStorage.writeFile("autoStart", "1");
        receiver.onReceive(RuntimeEnvironment.getApplication(), boot);
        assertEquals(AccessActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
