package ixnolix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ixnolix.app.common.FileStorage;

/**
 * Starts the launcher after boot when "Autostart On Boot" is on.
 */
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (FileStorage.readFile("autoStart").equals("1")) {
            // Only the exact value "1" starts it; a receiver's context is no activity, so NEW_TASK
            // is needed.
            context.startActivity(new Intent(context, AccessActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
