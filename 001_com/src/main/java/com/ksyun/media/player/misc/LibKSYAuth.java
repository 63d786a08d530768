/*
 * Holds URL-encoded authentication values and builds device-describing strings for requests, as
 * one shared instance. Callers obtain the instance, call setContext and setAuthInfo, then read the
 * values through the getters. getSam and getMobileCode return null until a context is set. Every
 * stored or returned value passes through getURLEncode, so an empty or null input comes back as
 * null rather than an empty string.
 */
package com.ksyun.media.player.misc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.net.URLEncoder;

public class LibKSYAuth {

    private Context mContext = null;

	private static LibKSYAuth _mInstance = null;
	private String mAppId, mAccessKey;
    private String mSecretKeySign;
    private String mTimeSec;

	/**
	 * Both the creation and the return happen under the class lock, so concurrent first calls
	 * share one instance.
	 */
	public static LibKSYAuth getInstance(){
		synchronized(LibKSYAuth.class){
			if(_mInstance == null){
				_mInstance = new LibKSYAuth();
			}
            return _mInstance;
		}		
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an object.
	 */
	private LibKSYAuth(){

	}

    public void setContext(Context context) {
        mContext = context;
    }
	
	/**
	 * Each value is stored already URL-encoded, and an empty argument stores null, so the matching
	 * getter later returns null.
	 */
	public void setAuthInfo(String appid, String accessKey, String signature, String expiration){
        mAppId = getURLEncode(appid);
        mAccessKey = getURLEncode(accessKey);
        mSecretKeySign = getURLEncode(signature);
        mTimeSec = getURLEncode(expiration);
    }

    //package name, android system version, phone model, auth info, mobile code

    public String getAppId() {
        return  mAppId;
    }

    public String getAccessKey() {
        return  mAccessKey;
    }

    public String getSecretKeySign() {
        return mSecretKeySign;
    }
    public String getTime() {
        return mTimeSec;
    }

    /**
     * Joins package name, OS release and device model with semicolons before encoding, e.g.
     * "com.app;9;Pixel" becomes "com.app%3B9%3BPixel".
     */
    public String getSam() {
        if (mContext == null)
            return null;

        StringBuilder sam = new StringBuilder();
        sam.append(mContext.getPackageName()).append(';')
                .append(Build.VERSION.RELEASE).append(';')
                .append(Build.MODEL);

        return getURLEncode(sam.toString());
    }

    /**
     * Tries identifier sources in a fixed order: telephony device ID, Android ID, Wi-Fi MAC, then
     * the system serial property. It returns the first non-empty one, encoded. If every source is
     * empty, the serial result is still passed to getURLEncode, which gives null.
     */
    public String getMobileCode() {
        if (mContext == null)
            return null;

        String mobile_code = null;
        mobile_code = getDeviceId();
        if (!TextUtils.isEmpty(mobile_code)) {
            return getURLEncode(mobile_code);
        }

        mobile_code = getAndroidId();
        if (!TextUtils.isEmpty(mobile_code)) {
            return getURLEncode(mobile_code);
        }

        mobile_code = getMacAddress();
        if (!TextUtils.isEmpty(mobile_code)) {
            return getURLEncode(mobile_code);
        }

        mobile_code = getSerialNumber();
        return getURLEncode(mobile_code);
    }

    /**
     * The string is turned into bytes with the default charset and read back as UTF-8 before
     * percent-encoding. Any failure is swallowed and yields null, the same result as empty input.
     */
    private String getURLEncode(String comm) {
        if (TextUtils.isEmpty(comm))
            return null;

        try {
            String encode = new String(comm.getBytes(), "UTF-8");
            encode = URLEncoder.encode(encode, "UTF-8");
            return encode;
        } catch (Exception e) {
        }

        return null;
    }


    private String getDeviceId() {
        // Without READ_PHONE_STATE this returns null, so getMobileCode falls through to the next
        // identifier source.
        if (mContext == null || !checkPermission("android.permission.READ_PHONE_STATE"))
            return null;

        String deviceId = null;
        final TelephonyManager tm =
                (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            deviceId = tm.getDeviceId();

        return deviceId;
    }

    private String getAndroidId() {
        if(mContext == null){
            return null;
        }
        // No permission check is made here. A null or empty value sends getMobileCode on to the
        // MAC address.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getMacAddress() {
        String mac = null;

        // Without ACCESS_WIFI_STATE no Wi-Fi lookup is attempted.
        if (mContext == null || !checkPermission("android.permission.ACCESS_WIFI_STATE"))
            return null;

        final WifiManager wifi =
                (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = wifi.getConnectionInfo();
        mac = info.getMacAddress();

        return mac;
    }

    private String getSerialNumber() {
        if(mContext == null){
            return null;
        }
        String serialnum = null;

        try {
            // SystemProperties is reached by reflection. Any lookup or invoke failure leaves null,
            // while an unset property yields "unknown".
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serialnum = (String) (get.invoke(c, "ro.serialno", "unknown"));
        } catch (Exception ignored) {
        }
        return serialnum;
	}

    private boolean checkPermission(String permission) {
        if (mContext == null)
            return false;

        // The permission counts as granted when either the calling process or this app holds it.
        return (mContext.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED);
    }
}
