/*
 * Before anything is shown, the stored refresh settings decide whether the channel list should be
 * reloaded. A background task then posts the device's MAC to a billing endpoint and reads back a
 * one-word answer. On the main thread, an empty or "unregistered" answer opens a billing screen or
 * a trial-expired screen, depending on the installer, and any other answer opens the player.
 * checkPlaylistReload runs synchronously before the task starts, so chListUpdate is written before
 * any next screen can read it.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;
import ixnolix.app.common.DeviceInfo;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;

/**
 * Launcher: decides whether the playlist is reloaded, checks the device's access and opens the
 * screen that goes with the answer.
 */
public class AccessActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("onCreate "+ this.getClass().getSimpleName());
        checkPlaylistReload();
        new AccessCheckTask().execute();
    }

    /**
     * A pending plistUpdate, "Auto", or a reload interval passed since plistTime marks the list
     * for reload from the server (chListUpdate); "Manual" waits for plistUpdate.
     */
    private void checkPlaylistReload()
    {
        // Seconds, the same unit as the stored plistTime, so the two can be subtracted.
        long now = System.currentTimeMillis() / 1000;
        // Default index: the entry three from the end of refreshIntervals.
        int savedValue = App.refreshIntervals.size() - 3;
        long plistTime = 0;
        try {
            if (!FileStorage.readFile("plistRefresh").isEmpty()) {
                // plistRefresh holds an index into refreshIntervals, not the interval's text.
                savedValue = Integer.parseInt(FileStorage.readFile("plistRefresh"));
            }
            // An empty or non-numeric file throws NumberFormatException and plistTime stays 0; a
            // bad plistRefresh also skips this read.
            plistTime = Long.parseLong(FileStorage.readFile("plistTime"));
        } catch (NumberFormatException ignored) {}
        // An index past the end falls back to entry 0.
        String interval = savedValue < App.refreshIntervals.size() ? App.refreshIntervals.get(savedValue) : App.refreshIntervals.get(0);
        boolean reload = FileStorage.fileExists("plistUpdate") || interval.equals("Auto");
        if (interval.endsWith(" h")) {
            // For example, "1 h" gives 3600 s, so a plistTime 3601 s old reloads; a plistTime of 0
            // reloads under any hourly interval.
            reload |= now - plistTime >= Long.parseLong(interval.replace(" h", "")) * 3600;
        }
        if (reload) {
            FileStorage.writeFile("chListUpdate", "1");
            // Restarting the interval and consuming the pending flag keeps the next launch from
            // reloading again.
            FileStorage.writeFile("plistTime", String.valueOf(now));
            FileStorage.deleteFile("plistUpdate");
        }
    }

    private class AccessCheckTask extends AsyncTask<Void, Integer, String>
    {
        protected String doInBackground(Void... param)
        {
            JSONObject postParams = new JSONObject();
            try
            {
                postParams.put("mac", DeviceInfo.buildDeviceInfo().optString("mac"));
            } catch (JSONException e) {
                Logger.logError(e);
            }
            // Trimmed so that trailing whitespace or a newline still matches "unregistered".
            return HttpJsonUtil.httpPostForm("https://media-portal.example/billing/android/check_mac.php", postParams).trim();
        }

        protected void onPostExecute(String checkMacResult)
        {
            Class<?> next = FullscreenActivity.class;
            // No answer is no access, as much as "unregistered".
            if (checkMacResult.isEmpty() || checkMacResult.equals("unregistered")) {
                // Play Store installs are offered billing; other installs see the trial-expired
                // screen.
                next = App.installerName.equals("com.android.vending") ? InAppBillingActivity.class : TrialExpiredActivity.class;
            }
            startActivity(new Intent(AccessActivity.this, next));
            // Finishing removes the launcher from the back stack.
            finish();
        }
    }
}
