/*
 * Starts each side screen on its own under Robolectric after seeding FileStorage, and checks what
 * it shows, which files it writes or removes and which activity it starts next. poll advances the
 * main looper half a second at a time so the screens' periodic checks run, and it returns the
 * first intent they start. The billing test waits on asynchronous price and purchase answers
 * through toasts. The playlist editor test reaches the WebView file chooser and installs a minimal
 * WebView provider by reflection, so the chooser result can be turned into Uris.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import ixnolix.app.common.FileStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest extends HostTest {

    /** Runs the screen's 5 s polls until it starts another screen or the time is up. */
    private static Intent poll(long ms) throws Exception {
        // Each round advances 500 ms of looper time but sleeps only 50 ms of real time, and ms
        // bounds real time; each intent taken here is removed from the started-activity queue.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // null means nothing was started before time ran out, which
            // trialExpiredStaysWhileTheLicenceIsRefused relies on.
            if (next != null) return next;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void noListScreenShowsStatusAndRestartsOnceThePlaylistExists() throws Exception {
        // These files drive the texts: "trial" selects the trial_period string, and newVersion
        // "2.1" gives "New version 2.1 is available".
        FileStorage.writeFile("deviceStatus", "trial");
        FileStorage.writeFile("newVersion", "2.1");
        FileStorage.writeFile("myUzer", "40417");
        FileStorage.writeFile("secret", "k9x2m7");
        Activity screen = Robolectric.buildActivity(NoListActivity.class).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.trial_period), text(screen, R.id.deviceStatus));
        assertEquals("New version 2.1 is available", text(screen, R.id.versionStatus));
        assertEquals(View.GONE, screen.findViewById(R.id.plistStatus).getVisibility());
        // Eight seconds leaves room for at least one 5 s poll to start AccessActivity.
        Intent next = poll(8000);
        assertEquals(AccessActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noListRestartAsksForAPlaylistReload() {
        // With no deviceStatus file the status view stays hidden.
        FileStorage.writeFile("myUzer", "demo");
        Activity screen = Robolectric.buildActivity(NoListActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.deviceStatus).getVisibility());
        screen.findViewById(R.id.restartButton).performClick();
        assertEquals("1", FileStorage.readFile("plistUpdate"));
        // The click starts AccessActivity at once, so it is read straight from the screen's shadow
        // without polling.
        assertEquals(AccessActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialExpiredStaysWhileTheLicenceIsRefused() throws Exception {
        // Seeded so the restart click can be shown to delete it.
        FileStorage.writeFile("firstRun", "1");
        Activity screen = Robolectric.buildActivity(TrialExpiredActivity.class).setup().get();
        assertEquals(ixnolix.app.common.DeviceInfo.buildDeviceInfo().optString("mac"), text(screen, R.id.macAddress));
        // Seven seconds covers at least one 5 s poll, and the screen must start nothing during it.
        assertNull(poll(7000));
        screen.findViewById(R.id.restartButton).performClick();
        assertFalse(FileStorage.fileExists("firstRun"));
        assertEquals(AccessActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void billingScreenOffersThePurchaseAndSendsABoughtOneToCheckout() throws Exception {
        Activity screen = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        Button activate = screen.findViewById(R.id.activateButton);
        // The price arrives asynchronously; waits up to 8 s of real time for the button text to
        // begin with "Activate ".
        for (long end = System.currentTimeMillis() + 8000; !activate.getText().toString().startsWith("Activate ") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertEquals("Activate 4.99 EUR", activate.getText().toString());
        activate.performClick();
        ShadowLooper.idleMainLooper();
        // The toast text is compared whole, error code included.
        assertEquals("Billing Error: 6", ShadowToast.getTextOfLatestToast());

        BillingProcessor.markPurchased("ixnolix_paid", "order-1", "token-1");
        // After the purchase is marked, waits up to 12 s for a toast that no longer begins with
        // "Billing".
        for (long end = System.currentTimeMillis() + 12000; ShadowToast.getTextOfLatestToast().startsWith("Billing") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        String answer = ShadowToast.getTextOfLatestToast();
        assertFalse(answer.startsWith("Billing"));
        assertFalse(answer.toLowerCase().contains("success"));
        // The answer must not say success, and no deviceStatus file may have been written.
        assertFalse(FileStorage.fileExists("deviceStatus"));
    }

    @Test
    public void playlistEditorHandsTheChosenFileBackToThePage() throws Exception {
        // a launcher entry of its own, started as the launcher does
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ixnolix.app");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo entry = null;
        // Looks for MyListActivity among the package's launcher entries; if it is missing, entry
        // stays null and the next line throws.
        for (ResolveInfo info : packages.queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.equals(MyListActivity.class.getName())) entry = info.activityInfo;
        }
        assertEquals("My Playlist", entry.loadLabel(packages).toString());
        // Builds the screen with the launcher intent pointed at that entry, as a launcher start
        // would.
        MyListActivity screen = Robolectric.buildActivity(MyListActivity.class, launch.setClassName(entry.packageName, entry.name)).setup().get();
        assertEquals("https://playlists.media-portal.example", shadowOf(screen.webView).getLastLoadedUrl());
        // A one-element array lets the lambda store the chosen Uris.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // The smallest FileChooserParams: open mode, any type, and a GET_CONTENT intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(shadowOf(screen.webView).getWebChromeClient().onShowFileChooser(screen.webView, callback, params));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The result must come back with this same request code, 100, used below.
        assertEquals(100, request.requestCode);
        Uri file = Uri.parse("content://files/list.m3u");
        // Must come before onActivityResult: FileChooserParams.parseResult reaches the WebView
        // provider's statics, and Robolectric supplies none.
        hostWebViewParsesChooserResults();
        screen.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }

    /** Robolectric has no WebView provider; the host's one turns a chooser result into its Uri. */
    private static void hostWebViewParsesChooserResults() throws Exception {
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // Answers parseFileChooserResult, whose args[1] is the result intent, with that intent's
        // data as a one-element array; a null intent or any other method gives null.
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult") && args[1] != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider proxy returns the statics proxy from getStatics and null for every other
        // method.
        Object instance = Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider},
                (proxy, method, args) -> method.getName().equals("getStatics") ? parser : null);
        Field field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        // Setting the static sProviderInstance makes WebViewFactory hand out this proxy instead of
        // loading a provider.
        field.set(null, instance);
    }

    @Test
    public void webScreensGoBackInTheirHistory() {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView page = policy.webView;
        assertEquals("https://media-portal.example/about/policy.html", shadowOf(page).getLastLoadedUrl());
        // The host's WebView keeps the pages the user went through.
        shadowOf(page).pushEntryToHistory("https://media-portal.example/about/policy.html");
        // Two history entries make canGoBack true, so Back goes back in the page rather than
        // leaving the screen.
        shadowOf(page).pushEntryToHistory("https://media-portal.example/about/more.html");
        assertTrue(policy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // onKeyDown returns true and goBack is called exactly once.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }
}
