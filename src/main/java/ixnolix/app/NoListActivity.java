/*
 * Status screen showing the device MAC, the activation or trial state read from local files, and a
 * notice when a newer version is recorded. Unless the stored user is "nolist" or "demo", a
 * Runnable posted in onStart sends the stored user and secret to the check_plist endpoint every 5
 * seconds. A reply of "1" stops the polling and restarts at AccessActivity, and onStop removes the
 * poll. The restart button writes the plistUpdate flag and performs the same restart. Several
 * remote and keyboard keys act as Back, and the menu key does so only when App.menuButtonEnabled
 * is set.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;
import ixnolix.app.common.DeviceInfo;
import ixnolix.app.common.FileStorage;
import ixnolix.app.common.HttpJsonUtil;
import ixnolix.app.common.Logger;

public class NoListActivity extends Activity
{
    private Handler handler = new Handler();
    private Runnable plistCheckRunnable;
    private AsyncTask checkTask;
    private TextView plistStatusText;
    private TextView statusText;
    private TextView versionText;
    private TextView macText;
    private Button restartButton;
    public NoListActivity()
    {
        super();
        handler = new Handler();
        // Each run starts a check task and reposts itself after 5000 ms; a "1" reply in
        // onPostExecute and onStop are the places that remove it.
        plistCheckRunnable = new Runnable() {
            public void run() {
                Logger.logMessage("Runnable checkPlistInterval");
                checkTask = new PlaylistCheckTask().execute();
                handler.postDelayed(this, 5000);
            }
        };
    }

    /**
     * finishAffinity closes this activity and those below it with the same affinity, so
     * AccessActivity starts with no older screens behind it.
     */
    private void launchAccessAndFinish()
    {
        Intent intent = new Intent(this, AccessActivity.class);
        startActivity(intent);
        finishAffinity();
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nolist);
        FileStorage.deleteFile("firstRun");
        versionText = findViewById(R.id.versionStatus);
        macText = findViewById(R.id.macAddress);
        statusText = findViewById(R.id.deviceStatus);
        plistStatusText = findViewById(R.id.plistStatus);
        restartButton = findViewById(R.id.restartButton);
        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes "1" to plistUpdate before the restart; a "1" from the poll restarts
                // without writing it.
                FileStorage.writeFile("plistUpdate", "1");
                launchAccessAndFinish();
            }
        });
        restartButton.getBackground().setColorFilter
                (0xFFBB0026, android.graphics.PorterDuff.Mode.MULTIPLY);
        String macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
        macText.setText(macAddress);
        // plistStatus is shown only when deviceStatus exists and the user is "nolist" or "demo";
        // without deviceStatus the label keeps its layout visibility.
        if(FileStorage.fileExists("deviceStatus")) {
            if (FileStorage.readFile("myUzer").equals("nolist") || FileStorage.readFile("myUzer").equals("demo")) {
                plistStatusText.setVisibility(View.VISIBLE);
            } else {
                plistStatusText.setVisibility(View.GONE);
            }
        }

        // "active" shows the activated text and "trial" shows the trial text, each with its own
        // background tint; any other value or a missing file hides the label.
        if(FileStorage.fileExists("deviceStatus")) {
            if (FileStorage.readFile("deviceStatus").equals("active")) {
                statusText.setText(R.string.tv_activated);
                statusText.getBackground().setColorFilter
                        (0xFF315600, android.graphics.PorterDuff.Mode.MULTIPLY);
            } else if (FileStorage.readFile("deviceStatus").equals("trial")) {
                statusText.setText(R.string.trial_period);
                statusText.getBackground().setColorFilter
                        (0xFFC49014, android.graphics.PorterDuff.Mode.MULTIPLY);
            } else {
                statusText.setVisibility(View.GONE);
            }
        } else {
            statusText.setVisibility(View.GONE);
        }
        // "0" leaves the label as laid out, "1" shows the notice with no version, and any other
        // value is appended, e.g. "2.5" gives the updated_version text followed by "2.5 is
        // available".
        if(FileStorage.fileExists("newVersion"))
        {
            String updatedVersion = FileStorage.readFile("newVersion");
            if(!updatedVersion.equals("0"))
            {
                versionText.setVisibility(View.VISIBLE);
                if(!updatedVersion.equals("1"))
                {
                    versionText.setText(getResources().getString (R.string.updated_version) + updatedVersion +
                            " is available");
                } else
                {
                    versionText.setText(getResources().getString (R.string.updated_version) +
                            " is available");
                }
            }

        }
    }
    /**
     * Since super is not called, the framework stores no view state either, so a recreated screen
     * rebuilds everything in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved.
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logMessage("onDestroy "+ this.getClass().getSimpleName());
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // M or Menu writes the menuButton file and sets App.menuButtonPressed only on the first
        // press. It acts as Back only when App.menuButtonEnabled is true; otherwise it falls
        // through to default handling.
        if(keyCode == KeyEvent.KEYCODE_M ||
                keyCode == KeyEvent.KEYCODE_MENU)
        {
            if(!App.menuButtonPressed)
            {
                FileStorage.writeFile("menuButton", "1");
                App.menuButtonPressed = true;
            }
            if(App.menuButtonEnabled)
            {
                super.onBackPressed();
                return true;
            }
        } else if(keyCode == KeyEvent.KEYCODE_PROG_BLUE)
        {
            // Consuming the blue key's down event leaves its action to onKeyUp.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // B, Back and Del act as Back on key up.
        if(keyCode == KeyEvent.KEYCODE_B ||
                keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_DEL)
        {
            super.onBackPressed();
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_M ||
                keyCode == KeyEvent.KEYCODE_MENU)
        {
            if(App.menuButtonEnabled)
            {
                super.onBackPressed();
                return true;
            }
        } else if(keyCode == KeyEvent.KEYCODE_BUTTON_X ||
                keyCode == KeyEvent.KEYCODE_PROG_BLUE ||
                keyCode == KeyEvent.KEYCODE_L)
        {
            super.onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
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
        // Polling is skipped for the "nolist" and "demo" users, who get the plistStatus label
        // instead.
        if(!FileStorage.readFile("myUzer").equals("nolist") &&
                !FileStorage.readFile("myUzer").equals("demo"))
        {
            handler.post(plistCheckRunnable);
        }
    }
    @Override
    public void onStop()
    {
        super.onStop();
        Logger.logMessage("onStop "+ this.getClass().getSimpleName());
        // Stops the poll while the screen is not visible; onStart posts it again.
        handler.removeCallbacks(plistCheckRunnable);
    }

    private class PlaylistCheckTask extends AsyncTask<Void, Integer, String>
    {
        protected String doInBackground(Void...params)
        {
            Logger.logMessage("checkPlaylistTask doInBackground");
            String myUzer = FileStorage.readFile("myUzer");
            JSONObject postParams = new JSONObject();
            try
            {
                postParams.put("user", myUzer);
                // Credentials are read from local files on every run, so a change to myUzer or
                // secret takes effect on the next poll.
                postParams.put("secret", FileStorage.readFile("secret"));
            } catch (JSONException e) {
                Logger.logError(e);
            }
            String checkPlistUrl = "https://scripts.media-portal.example/common/scripts/check_plist.php";

            String updatedPlist = HttpJsonUtil.httpPostForm(checkPlistUrl, postParams);
            return updatedPlist.trim();
        }

        protected void onPostExecute(String updatedPlist)
        {
            super.onPostExecute(updatedPlist);
            Logger.logMessage("checkPlaylistTask onPostExecute!");
            // Only the exact reply "1" triggers the restart; anything else leaves the poll
            // running.
            if(updatedPlist.equals("1"))
            {
                handler.removeCallbacks(plistCheckRunnable);
                launchAccessAndFinish();
            }
        }

        protected void onPreExecute()
        {
            Logger.logMessage("checkPlaylistTask onPreExecute");
        }
    }
}
