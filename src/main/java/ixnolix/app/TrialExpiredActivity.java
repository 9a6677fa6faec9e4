/*
 * Screen that InAppBillingActivity opens when in-app billing is unavailable; it shows the device
 * MAC. From onStart a Runnable posts the MAC to the check_mac endpoint every 5 seconds. Any reply
 * other than "unregistered" stops the poll and opens FullscreenActivity, while "unregistered" just
 * waits for the next poll. The restart button deletes the firstRun file and restarts at
 * AccessActivity, finishing the activities with this affinity.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;
import ixnolix.app.common.DeviceInfo;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;

public class TrialExpiredActivity extends Activity
{
    private Tracker analyticsTracker;
    private String macAddress;
    private TextView macText;
    private Button restartButton;
    private Handler handler = new Handler();
    private Runnable macCheckRunnable;
    private AsyncTask checkTask;

    public TrialExpiredActivity()
    {
        super();
        handler = new Handler();
        // Each run starts a check and reposts itself 5000 ms later; its only removal is in
        // onPostExecute on a reply other than "unregistered".
        macCheckRunnable = new Runnable() {
            public void run()
            {
                Logger.logMessage("Runnable checkMacInterval");
                checkTask = new TrialExpiredMacCheckTask().execute();
                handler.postDelayed(this, 5000);
            }
        };
    }

    private void launchFullscreen()
    {
        Intent intent = new Intent(this, FullscreenActivity.class);
        startActivity(intent);
        finish();
    }
    private void launchAccessAndFinish()
    {
        Intent intent = new Intent(this, AccessActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    public void showMacAddress()
    {
        macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
        macText.setText(macAddress);
    }
    public void hideSystemUi()
    {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onBackPressed()
    {
        // finishAffinity closes every activity with this affinity before the default Back
        // handling, so Back does not return to the screen that opened this one.
        finishAffinity();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expired);
        App application = (App) getApplication();
        analyticsTracker = application.getTracker();
        FirebaseAnalytics.getInstance(this);
        macText = (TextView) findViewById(R.id.macAddress);
        restartButton = (Button) findViewById(R.id.restartButton);
        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Removing firstRun before the restart means AccessActivity starts without that
                // marker.
                FileStorage.deleteFile("firstRun");
                launchAccessAndFinish();
            }
        });
        restartButton.getBackground().setColorFilter
                (0xFFBB0026, android.graphics.PorterDuff.Mode.MULTIPLY);
        showMacAddress();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logMessage("onDestroy "+ this.getClass().getSimpleName());
        // firstRun is also deleted whenever this screen is destroyed.
        FileStorage.deleteFile("firstRun");
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
        Logger.logMessage("onRestart "+ this.getClass().getSimpleName());
    }
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logMessage("onResume "+ this.getClass().getSimpleName());
        hideSystemUi();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        Logger.logMessage("onStart "+ this.getClass().getSimpleName());
        Logger.logMessage("Setting screen name: "+ this.getClass().getSimpleName());
        // Reports a screen view named "Trial Expired" to the analytics tracker on each start.
        analyticsTracker.setScreenName("Trial Expired");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        handler.post(macCheckRunnable);
    }

    private class TrialExpiredMacCheckTask extends AsyncTask<Void, Integer, String>
    {
        protected String doInBackground(Void... param)
        {
            Logger.logMessage("checkMacTask doInBackground");
            // Reads the MAC on the background thread into the field that showMacAddress also sets.
            macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
            JSONObject postParams = new JSONObject();
            try
            {
                postParams.put("mac", macAddress);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            String checkMacResult =
                    HttpJsonUtil.httpPostForm("https://media-portal.example/billing/android/check_mac.php", postParams);
            return checkMacResult.trim();
        }

        protected void onPostExecute(String checkMacResult)
        {
            super.onPostExecute(checkMacResult);
            Logger.logMessage("checkMacTask onPostExecute!");
            // Any reply except the exact string "unregistered", including an empty one, counts as
            // registered; on "unregistered" nothing happens and the next poll runs 5 seconds
            // later.
            if(!checkMacResult.equals("unregistered"))
            {
                handler.removeCallbacks(macCheckRunnable);
                launchFullscreen();
            }
        }

        protected void onPreExecute()
        {
            Logger.logMessage("checkMacTask onPreExecute");
        }
    }
}
