package ixnolix.app.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.android.exoplayer2.r0;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.upstream.p;
import com.google.android.exoplayer2.w;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.s;
import com.squareup.picasso.t;

import g.a0;
import g.c0;
import g.e0;
import g.y;

import java.util.ArrayList;
import java.util.Arrays;

import ixnolix.app.R;

/**
 * Common settings for App
 */

public class App extends Application {
    public static String versionName = "";
    public static String installerName = "initial";
    private Tracker tracker;

    public static a0 httpClient;
    public static boolean initialized;

    public static final ArrayList<String> refreshIntervals = new ArrayList<>();

    public static Boolean boolFalse = false;
    public static Boolean menuButtonEnabled = true;
    public static Boolean isFireTv;

    protected String userAgent;
    public static Context appContext;
    private String defaultUserAgent;

    /**
     * Plain client without the User-Agent interceptor; the data source factory uses this one, so
     * playback requests carry the userAgent field, not the system agent.
     */
    public static a0 defaultClient = new a0();

    /**
     * The factory reads userAgent at call time, so setUserAgent or resetUserAgent affects only
     * factories created afterwards.
     */
    public com.google.android.exoplayer2.upstream.j.a createDataSourceFactory(n bandwidthMeter) {
        com.google.android.exoplayer2.x0.a.b httpDataSourceFactory = new com.google.android.exoplayer2.x0.a.b(defaultClient, userAgent, bandwidthMeter);
        return new p(this, bandwidthMeter, httpDataSourceFactory);
    }

    public r0 createPlayer(boolean preferExtensionDecoders) {
        w player = new w(this);
        player.i(2);
        return player;
    }

    /**
     * Synchronized so concurrent callers never build two trackers; created lazily on first use.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public void resetUserAgent() {
        userAgent = defaultUserAgent;
    }

    public void setUserAgent(String userAgentLine) {
        userAgent = userAgentLine;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logMessage("onCreate " + this.getClass().getSimpleName());
        // Both fields start equal so resetUserAgent restores this value after a custom agent was
        // set.
        userAgent = "ExoPlayerLib/2.10.7";
        defaultUserAgent = "ExoPlayerLib/2.10.7";
        // Must be set before FileStorage.readFile below, which resolves files through appContext.
        App.appContext = getApplicationContext();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(e);
        }
        try {
            // The installer lookup can throw on some devices, so any Throwable is caught;
            // installerName then keeps its earlier value.
            installerName = getPackageManager().getInstallerPackageName(getPackageName());
            // installerName null because app is not installed through marketplace
            if (installerName == null) {
                installerName = "manual";
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        if (getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            isFireTv = true;
        } else {
            isFireTv = false;
        }

        // readFile returns an empty string when the file is missing, so the menu button stays
        // enabled unless the file holds exactly "0".
        String menuButtonStatus = FileStorage.readFile("menuButton");
        if (menuButtonStatus.equals("0")) {
            menuButtonEnabled = false;
        }

        // Added on every onCreate; since the list is static, a second onCreate in the same process
        // would add duplicates.
        refreshIntervals.addAll(Arrays.asList(new String[]{"Auto", "Manual", "1 h", "3 h", "6 h", "12 h", "24 h", "72 h", "168 h"}));

        // Replaces the request's User-Agent with the system http.agent property on every call
        // through httpClient.
        y userAgentInterceptor = new y() {
            @Override
            public e0 a(y.a chain) {
                c0 originalRequest = chain.b();
                c0.a newBuilder = originalRequest.i();
                newBuilder.a("User-Agent", System.getProperty("http.agent"));
                return chain.a(newBuilder.b());
            }
        };
        a0.a httpClientBuilder = new a0.a();
        httpClientBuilder.a(userAgentInterceptor);
        httpClient = httpClientBuilder.b();
        // Init Picasso image loader
        t.b builder = new t.b(getApplicationContext());
        builder.b(new s(httpClient));
        // Installs the singleton once per process; setting it a second time is rejected by
        // Picasso.
        t.n(builder.a());

        if (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD) {
            Logger.logMessage("DPAD detected");
        }

        if (getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
            Logger.logMessage("Device has a touch screen.");
        }
    }
}
