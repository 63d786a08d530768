/*
 * Checks the shared LibKSYAuth instance through its getters. Auth values read back URL-encoded (a
 * space becomes +, / and + become %2F and %2B), and the empty third and null fourth values read
 * back as null. The sam string and the mobile code come from the context; the mobile code falls
 * back from device id to Android id to Wi-Fi MAC to a fixed value as permissions and values are
 * taken away.
 */
package com.ksyun.media.player.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LibKSYAuthTest {

    @Test
    public void encodesAuthValuesAndIdentity() {
        LibKSYAuth auth = LibKSYAuth.getInstance();
        // The instance is shared, so a context left by the other test is cleared; with none, both
        // identity values are null.
        auth.setContext(null);
        assertNull(auth.getSam());
        assertNull(auth.getMobileCode());

        auth.setAuthInfo("app 1", "a/b+c", "", null);
        assertEquals("app+1", auth.getAppId());
        assertEquals("a%2Fb%2Bc", auth.getAccessKey());
        assertNull(auth.getSecretKeySign());
        assertNull(auth.getTime());

        Application app = RuntimeEnvironment.getApplication();
        auth.setContext(app);
        // Package name, OS release and model joined by ';', which encodes to %3B.
        assertEquals("com.example.gnpush%3B" + Build.VERSION.RELEASE + "%3B" + Build.MODEL, auth.getSam());
    }

    @Test
    public void mobileCodeComesFromTheFirstSourceThatAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        LibKSYAuth auth = LibKSYAuth.getInstance();
        auth.setContext(app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev 1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE");
        // With phone-state permission granted the device id wins, encoded as dev+1.
        assertEquals("dev+1", auth.getMobileCode());

        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        // Without that permission the Android id is used.
        assertEquals("android-id", auth.getMobileCode());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With no Android id the Wi-Fi MAC is next; its colon encodes to %3A.
        assertEquals("aa%3Abb", auth.getMobileCode());

        shadowOf(app).denyPermissions("android.permission.ACCESS_WIFI_STATE");
        // With neither permission nor Android id left, the fixed value unknown is returned.
        assertEquals("unknown", auth.getMobileCode());
    }
}
