/*
 * Builds MainActivity through its full lifecycle under Robolectric and checks the action bar
 * title, that the options menu holds only Settings, and that clicking Settings is handled while an
 * id absent from the menu is not; it prints what it saw.
 */
package com.example.gnpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The demo app's screen: its action bar title and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTitleAndSettingsMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("GnPush", activity.getSupportActionBar().getTitle());
        // Idles the main looper first so posted work, such as menu setup, has run before the
        // toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        // android.R.id.copy is not in this menu, so the click reports false.
        assertFalse(shadowOf(activity).clickMenuItem(android.R.id.copy));
        System.out.println("MainActivity shows: title \"" + activity.getSupportActionBar().getTitle()
                + "\", menu [" + menu.getItem(0).getTitle() + "]");
    }
}
