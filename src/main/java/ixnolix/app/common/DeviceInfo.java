/*
 * Builds a JSON object that identifies this device. It picks a MAC address from eth0 or wlan0 and
 * takes a serial from the platform, or derives one from that MAC. It adds the model, a URL-encoded
 * stored value, the installer name, and fixed app and build values.
 */
package ixnolix.app.common;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public static JSONObject buildDeviceInfo()
    {
        String serial, mac, manuf, model;
        String ext_url = FileStorage.readFile("extUrl");
        String builtSerial = "0";
        // The eth0 address is used unless it is empty or one of three listed values, in which case
        // wlan0 is read instead.
        if(NetworkUtils.getMacAddress("eth0").isEmpty() || NetworkUtils.getMacAddress("eth0").equals("02:03:05:07:34:2A") || NetworkUtils.getMacAddress("eth0").equals("00:15:18:01:81:31")|| NetworkUtils.getMacAddress("eth0").equals("36:C9:E3:F1:B8:05")) {
            mac = NetworkUtils.getMacAddress("wlan0");
        }
        else {
            mac = NetworkUtils.getMacAddress("eth0");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Code which runs on Android 9.0 or newer
            try {
                serial = Build.getSerial();
                // The "phone" field records where the serial came from: "1" for the platform
                // serial, "2" for the MAC fallback, and "0" on releases before P.
                builtSerial = "1";
            }catch (SecurityException e) {
                Logger.logError(e);
                // Strips colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", which is
                // uppercased below.
                serial = mac.replace(":", "");
                builtSerial = "2";
            }
        } else {
            serial = Build.SERIAL;
            if (serial.equals("unknown") || serial.equals("0123456789ABCDEF")) {
                serial = mac.replace(":", "");
            }
        }
        manuf = "Android";
        serial = serial.toUpperCase();
        mac = mac.toLowerCase();

        model = Build.MODEL;

        try {
            // If encoding fails, the error is only logged and the unencoded text is sent.
            ext_url = URLEncoder.encode(ext_url, "UTF-8");
        }catch (UnsupportedEncodingException e)
        {Logger.logError(e);}

        JSONObject device_info = new JSONObject();
        try {
            device_info.put("mac", mac);
            device_info.put("manuf", manuf);
            device_info.put("serial", serial);
            device_info.put("model", model);
            device_info.put("extUrl", ext_url);
            device_info.put("source", App.installerName);
            device_info.put("appid", "ixnolix.app");
            device_info.put("build", 239);
            device_info.put("phone", builtSerial);
        }catch (JSONException e)
        {Logger.logError(e);}
        // A JSONException is only logged, so the returned object may lack the later fields.
        return device_info;
    }
}
