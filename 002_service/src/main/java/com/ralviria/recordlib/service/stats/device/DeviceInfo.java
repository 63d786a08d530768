/*
 * Gathers device and session details for stream statistics: phone-state identifiers behind a
 * permission check, the active network type, a carrier name from the subscriber id prefix, and an
 * encoder tag taken from a streamer config. It also holds hashing helpers: HMAC-SHA1 signing, and
 * MD5 hex, which createSessionId uses to derive a session id from a URL plus the current time.
 * That id is kept in a static field for getSessionId. getCarrierName caches a TelephonyManager in
 * another static field through getTelephonyManager, so the context of the first successful lookup
 * supplies it for later calls.
 */
package com.ralviria.recordlib.service.stats.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeviceInfo {
    private static TelephonyManager telephonyManager;
    private static String subscriberId;
    private static String sessionId = "";
    /**
     * Used both for the key and value bytes in signHmacSha1 and for its URL-encoding step; it is
     * public and mutable, so changing it changes every signature produced afterwards.
     */
    public static String charsetName = "UTF-8";

    /**
     * Uppercase digits, so toHexString and md5Hex return uppercase hex.
     */
    protected static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String getAppTag(){
        return "ksystreamer_android";
    }

    /**
     * Returns null if any of the three caught exceptions occurs, so callers must handle a missing
     * signature.
     */
    public static String signHmacSha1(String key, String value) {
        String algorithm = "HmacSHA1";
        String encodedString = null;
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(charsetName), algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes(charsetName));
            // NO_WRAP keeps the output on one line: a 20-byte HMAC-SHA1 becomes 28 characters
            // ending in one '=', and the next step percent-escapes '+', '/' and '='.
            encodedString = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
            encodedString = URLEncoder.encode(encodedString, charsetName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedString;
    }


    private static boolean hasPermission(Context context,String permission){
        if(context == null){
            return false;
        }

        // checkCallingOrSelfPermission passes if either the calling process or this app holds the
        // permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getDeviceId(Context context){
        // Null is returned both for a missing context and for an ungranted READ_PHONE_STATE, so
        // callers cannot tell these cases apart.
        if(context == null || !hasPermission(context,android.Manifest.permission.READ_PHONE_STATE)){
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String did = null;
        if (telephonyManager != null) {
            did = telephonyManager.getDeviceId();
        }
        return did;
    }
    public static String getNetworkType(Context context) {
        if (context == null) {
            return "Unknown";
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network getActiveNetworkInfo gives null, which maps to "Unknown" like an
        // unavailable one.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isAvailable()) {
            return "Unknown";
        }
        // Only Wi-Fi and mobile are named; every other connection type falls through to "Unknown".
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "Mobile Network";
        }
        return "Unknown";

    }

    public static String getCarrierName(Context context) {
        // Any exception thrown inside the try below, such as from a null manager, is caught and
        // leaves the result "N/A".
        telephonyManager = getTelephonyManager(context);
        String carrierName = "N/A";
        try {
            subscriberId = telephonyManager.getSubscriberId();
            // A null or empty subscriber id, or one matching none of the prefixes below, keeps
            // "N/A"; two different prefixes map to the same name.
            if (!TextUtils.isEmpty(subscriberId)) {
                System.out.println(subscriberId);
                // carrier is identified by the MCC/MNC prefix of the subscriber id
                if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                    carrierName = "中国移动";
                } else if (subscriberId.startsWith("46001")) {
                    carrierName = "中国联通";
                } else if (subscriberId.startsWith("46003")) {
                    carrierName = "中国电信";
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carrierName;
    }

    /**
     * The context is only consulted while nothing is cached; once a manager is stored, later
     * contexts are ignored.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /**
     * length is the number of bytes hashed from index 0. Returns null if MD5 is unavailable.
     */
    public static byte[] md5Digest(byte[] input, int length) {
        byte[] digest = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input, 0, length);
            digest = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    public static String md5Hex(String uuidString) {
        // getBytes() uses the platform default charset, not charsetName.
        byte[] uuid = uuidString.getBytes();
        byte[] hash = md5Digest(uuid, uuid.length);
        if (null != hash) {
            // A 16-byte MD5 digest becomes 32 hex characters.
            return toHexString(hash);
        } else {
            return null;
        }
    }

    public static String toHexString(byte[] hash) {
        final int count = hash.length;
        // Two hex characters per byte, so the output length is the byte count doubled.
        final char[] out = new char[count << 1];
        for (int i = 0, j = 0; i < count; i++) {
            // Masking before the shift matters because bytes are signed: byte 0xAB is -85, 0xF0 &
            // -85 is 0xA0, and >>> 4 gives 10, so 'A'; the low nibble 0x0B gives 'B'.
            out[j++] = HEX_DIGITS[(0xF0 & hash[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & hash[i]];
        }
        return new String(out);
    }

    /**
     * An empty or null URL returns "" without touching the stored id, so getSessionId keeps
     * returning the previous one. Otherwise the MD5 of the URL with the millisecond time appended
     * replaces it, so two calls with the same URL in the same millisecond give the same id.
     */
    public static String createSessionId(String urlVal) {
        if(TextUtils.isEmpty(urlVal)){
            return "";
        }
        sessionId = md5Hex(urlVal + String.valueOf(System.currentTimeMillis()));
        return sessionId;
    }

    /**
     * Returns "" until a createSessionId call with a non-empty URL has run.
     */
    public static String getSessionId(){
        return sessionId;
    }

    /**
     * Hardware encoding gives "hard264" whatever the 265 flag says; software gives "soft265" or
     * "soft264" by that flag; a null config or any other method gives "soft264".
     */
    public static String getEncodeTypeTag(KSYStreamerConfig config){
        if(config == null){
            return "soft264";
        }
        if(config.getEncodeMethod() == KSYStreamerConfig.ENCODE_METHOD.HARDWARE){
            return "hard264";
        }else if(config.getEncodeMethod() == KSYStreamerConfig.ENCODE_METHOD.SOFTWARE){
            if(config.isEncodeWith265()){
                return "soft265";
            }else{
                return "soft264";
            }
        }
        return "soft264";
    }
}
