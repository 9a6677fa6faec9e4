/*
 * Gates the device on the "ixnolix_paid" in-app product. From onStart a Runnable posts the device
 * MAC to the check_mac endpoint every 5 seconds. Any reply other than "unregistered" stops the
 * polling and opens FullscreenActivity, while "unregistered" calls initBilling, which builds the
 * BillingProcessor or sends the user to TrialExpiredActivity when billing is missing. An existing
 * purchase, or one made with the activate button, is posted with the MAC, country and stored
 * gpToken to the checkout endpoint. A reply containing "success" marks deviceStatus active and
 * opens AccessActivity.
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
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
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

public class InAppBillingActivity extends Activity implements BillingProcessor.IBillingHandler
{
    private Tracker analyticsTracker;
    private BillingProcessor billingProcessor;
    private String macAddress;
    private String countryCode;
    private TextView macText;
    private Button activateButton;
    private Handler handler = new Handler();
    /**
     * Self-rescheduling poll posted in onStart; it is removed only in
     * InAppBillingMacCheckTask.onPostExecute when the reply is not "unregistered".
     */
    private Runnable macCheckRunnable;
    private AsyncTask checkTask;

    public InAppBillingActivity()
    {
        super();
        handler = new Handler();
        // Each run starts a new check task and reposts itself 5000 ms later, so checks keep firing
        // every 5 seconds whether or not the previous request has answered.
        macCheckRunnable = new Runnable() {
            public void run()
            {
                Logger.logMessage("Runnable checkMacInterval");
                checkTask = new InAppBillingMacCheckTask().execute();
                handler.postDelayed(this, 5000);
            }
        };
    }

    /**
     * finish() takes this screen off the back stack, so Back from FullscreenActivity does not come
     * here.
     */
    private void launchFullscreen()
    {
        Intent intent = new Intent(this, FullscreenActivity.class);
        startActivity(intent);
        finish();
    }
    private void launchAccess()
    {
        Intent intent = new Intent(this, AccessActivity.class);
        startActivity(intent);
        finish();
    }
    private void showToast(String str)
    {
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onBillingError(int code, Throwable error)
    {
        // Error code 7 is never shown; every other code is toasted with its number, e.g. "Billing
        // Error: 3".
        if(code != 7)
        {
            showToast("Billing Error: " + Integer.toString(code));
        }
    }
    @Override
    public void c()
    {
        resetBillingState();
        SkuDetails product = billingProcessor.q("ixnolix_paid");
        if(product == null)
        {
            showToast("In-app billing service is unavailable");
            Intent intent = new Intent(this, TrialExpiredActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        billingProcessor.D();
        TransactionDetails purchase = billingProcessor.s("ixnolix_paid");
        // A non-null TransactionDetails from s is sent straight to the server; otherwise the
        // button label gets the product's p field appended.
        if(purchase != null)
        {
            sendPurchaseToServer(purchase);
        } else {
            activateButton.setText("Activate " + product.p);
        }
    }
    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        // A new purchase takes the same server path as one already found when billing was set up.
        sendPurchaseToServer(details);
    }
    @Override
    public void a()
    {
        return;
    }
    /**
     * Called by the activate button's click listener.
     */
    public void startPurchase()
    {
        billingProcessor.F(this, "ixnolix_paid");
    }
    public void loadMacAddress()
    {
        // Stores the MAC and the locale's country for sendPurchaseToServer and shows the MAC on
        // screen.
        macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
        countryCode = getResources().getConfiguration().locale.getCountry();
        macText.setText(macAddress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing processor gets the result first, and only results it reports as unhandled
        // reach the default handling.
        if(!billingProcessor.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
        Logger.logMessage("onBackPressed "+ this.getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("onCreate "+ this.getClass().getSimpleName());
        setContentView(R.layout.iab);
        App application = (App) getApplication();
        analyticsTracker = application.getTracker();
        FirebaseAnalytics.getInstance(this);
        // Clears the firstRun marker whenever this screen is created.
        FileStorage.deleteFile("firstRun");
        TextView expirationText = (TextView) findViewById(R.id.activationText);
        macText = (TextView) findViewById(R.id.macAddress);
        activateButton = (Button) findViewById(R.id.activateButton);
        // Multiplies the button background by the ARGB colour 0xFFBB0026, the same tint used on
        // the restart buttons of NoListActivity and TrialExpiredActivity.
        activateButton.getBackground().setColorFilter(0xFFBB0026, android.graphics.PorterDuff.Mode.MULTIPLY);
        activateButton.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        startPurchase();
                    }
                });
        // Runs after the views are bound because loadMacAddress writes into macText.
        loadMacAddress();
    }

    public void resetBillingState()
    {
        return;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logMessage("onDestroy "+ this.getClass().getSimpleName());
        // billingProcessor stays null when initBilling never ran or found no billing service,
        // hence the check before calling I.
        if(billingProcessor != null)
        {
        	billingProcessor.I();
        }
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
        // Reapplies the fullscreen flags on each resume.
        hideSystemUi();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        Logger.logMessage("onStart "+ this.getClass().getSimpleName());
        analyticsTracker.setScreenName("Google IAP");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Runs the first check at once; the runnable then reschedules itself.
        handler.post(macCheckRunnable);
    }
    @Override
    public void onStop()
    {
        super.onStop();
        Logger.logMessage("onStop "+ this.getClass().getSimpleName());
    }
    
    public void hideSystemUi()
    {
        View decorView = getWindow().getDecorView();
        // Hides the status and navigation bars and lays content out behind them, with sticky
        // immersive mode so a swipe shows the bars only for a moment.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }
	
	public void initBilling()
	{
		boolean serviceAvailable = BillingProcessor.isIabServiceAvailable(this);
		// Without a billing service no processor is created; the user is moved to
		// TrialExpiredActivity and this screen finishes.
		if(!serviceAvailable)
		{
            showToast("In-app billing service is unavailable");
            Intent intent = new Intent(this, TrialExpiredActivity.class);
            startActivity(intent);
            finish();
            return;
		}
        
        // The gpToken file's contents go to the BillingProcessor as its license key argument and
        // are also sent with each checkout.
        String GpToken = FileStorage.readFile("gpToken");
		billingProcessor =
			new BillingProcessor(this, GpToken, this);
	}
	
    public void sendPurchaseToServer(TransactionDetails product)
	{
        // A JSONException is only logged, so the request still goes out with whatever keys were
        // added before it.
        final JSONObject sendPurchase = new JSONObject();
        try
        {
        	sendPurchase.put("purchaseTime", product.f.d.e);
        	sendPurchase.put("productId", product.f.d.d);
        	sendPurchase.put("orderId", product.f.d.b);
        	sendPurchase.put("purchaseToken", product.f.d.h);
        	sendPurchase.put("gpToken", FileStorage.readFile("gpToken"));
            sendPurchase.put("mac", macAddress);
            sendPurchase.put("country", countryCode);
        	sendPurchase.put("build", 239);
        } catch(JSONException e)
        {
            Logger.logError(e);
        }
        // The network call runs in CheckoutTask off the main thread; this method returns at once.
        new CheckoutTask().execute(sendPurchase);
	}
	
	private class CheckoutTask extends AsyncTask<JSONObject, Integer, String>
    {
        protected String doInBackground(JSONObject... params)
        {
            Logger.logMessage("processTask doInBackground");
            String processResult = HttpJsonUtil.httpPostForm("https://media-portal.example/billing/android/checkout.php", params[0]);
            // Surrounding whitespace is trimmed so the reply compares cleanly in onPostExecute.
            return processResult.trim();
        }

        protected void onPostExecute(String processResult)
        {
            super.onPostExecute(processResult);
            Logger.logMessage("processTask onPostExecute " + processResult);
            // The match is case-insensitive and by substring, so a reply such as "Success: ok"
            // counts; any other reply text is shown to the user as a toast.
            if(processResult.toLowerCase().contains("success"))
            {
            	billingProcessor.n("ixnolix_paid");
                // Writes "active" for other screens, such as the status label in NoListActivity,
                // before opening AccessActivity.
                FileStorage.writeFile("deviceStatus", "active");
                launchAccess();
            } else {
                showToast(processResult);
                Logger.logMessage("processResult " + processResult);
            }
        }

        protected void onPreExecute()
        {
            Logger.logMessage("processTask onPreExecute");
        }
    }

    private class InAppBillingMacCheckTask extends AsyncTask<Void, Integer, String>
    {
        protected String doInBackground(Void... param)
        {
            Logger.logMessage("checkMacTask doInBackground");
            // Re-reads the MAC on the background thread into the field that sendPurchaseToServer
            // also reads.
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
            // Only the exact string "unregistered" keeps the user here and calls initBilling
            // again. Any other reply, including an empty one, counts as registered and leads to
            // FullscreenActivity.
            if(!checkMacResult.equals("unregistered"))
            {
                handler.removeCallbacks(macCheckRunnable);
                launchFullscreen();
            } else {
            	initBilling();
            }
        }

        protected void onPreExecute()
        {
            Logger.logMessage("checkMacTask onPreExecute");
        }
    }
}
