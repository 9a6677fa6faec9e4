/*
 * Holds the process-wide state that other classes read through static fields: version and
 * installer name, the Fire TV flag, the menu-button setting, the refresh interval labels, the app
 * context and two OkHttp clients. onCreate fills these in, so any static reader sees defaults or
 * null until it has run. ExoPlayer gets its data and renderer factories from the instance methods,
 * using the mutable userAgent. Picasso and HttpJsonUtil.openStreamWithParams go through httpClient
 * instead, which overwrites each request's User-Agent with the system http.agent property.
 */
package ixnolix.app.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Arrays;

import ixnolix.app.R;

/**
 * Common settings for App
 */

public class App extends Application {
    /**
     * Stays "" if the package lookup in onCreate fails.
     */
    public static String versionName = "";
    /**
     * "initial" survives only when the installer lookup throws; a null installer becomes "manual".
     */
    public static String installerName = "initial";
    private Tracker tracker;

    /**
     * Null until onCreate builds it with the User-Agent interceptor.
     */
    public static OkHttpClient httpClient;
    public static boolean mediaButtonPressed;

    public static final ArrayList<String> refreshIntervals = new ArrayList<>();

    public static boolean menuButtonPressed = false;
    /**
     * True unless the stored "menuButton" setting reads exactly "0".
     */
    public static Boolean menuButtonEnabled = true;
    /**
     * Null until onCreate sets it, so unboxing it earlier throws.
     */
    public static Boolean isFireTv;

    /**
     * Read only by createDataSourceFactory; the httpClient interceptor does not use it.
     */
    protected String userAgent;
    /**
     * FileStorage and HttpJsonUtil build file paths from this, so they cannot work before onCreate
     * assigns it.
     */
    public static Context appContext;
    private String defaultUserAgent;

    /**
     * Has no interceptor, so ExoPlayer requests keep the userAgent handed to the data source
     * factory.
     */
    public static OkHttpClient defaultClient = new OkHttpClient();

    /**
     * userAgent is read when the factory is built, so setUserAgent or resetUserAgent only affects
     * factories created afterwards; DefaultDataSourceFactory passes http(s) URIs to the OkHttp
     * factory and serves other sources itself.
     */
    public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        OkHttpDataSourceFactory httpDataSourceFactory = new OkHttpDataSourceFactory(defaultClient, userAgent, bandwidthMeter);
        return new DefaultDataSourceFactory(this, bandwidthMeter, httpDataSourceFactory);
    }

    public RenderersFactory createRenderersFactory(boolean preferExtensionDecoders) {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        renderersFactory.setExtensionRendererMode(2);
        return renderersFactory;
    }

    /**
     * Created on first call and then reused; synchronized so concurrent first callers do not build
     * two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Restores the value onCreate stored, undoing any setUserAgent call.
     */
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
        userAgent = "ExoPlayerLib/2.10.7";
        defaultUserAgent = "ExoPlayerLib/2.10.7";
        // Must come before FileStorage.readFile below, which opens files through appContext.
        App.appContext = getApplicationContext();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(e);
        }
        try {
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

        // readFile returns "" for a missing file, so the button stays enabled unless "0" was
        // written.
        String menuButtonStatus = FileStorage.readFile("menuButton");
        if (menuButtonStatus.equals("0")) {
            menuButtonEnabled = false;
        }

        refreshIntervals.addAll(Arrays.asList(new String[]{"Auto", "Manual", "1 h", "3 h", "6 h", "12 h", "24 h", "72 h", "168 h"}));

        // Every request through httpClient gets its User-Agent replaced with the system http.agent
        // value, whatever header the caller set.
        Interceptor userAgentInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder newBuilder = originalRequest.newBuilder();
                newBuilder.header("User-Agent", System.getProperty("http.agent"));
                return chain.proceed(newBuilder.build());
            }
        };
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(userAgentInterceptor);
        httpClient = httpClientBuilder.build();
        // Init Picasso image loader
        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        builder.downloader(new OkHttp3Downloader(httpClient));
        // Picasso throws if a singleton already exists, so this has to run before any other code
        // asks Picasso for its instance.
        Picasso.setSingletonInstance(builder.build());

        if (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD) {
            Logger.logMessage("DPAD detected");
        }

        if (getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
            Logger.logMessage("Device has a touch screen.");
        }
    }
}
