/*
 * Tests SettingsActivity against BackendServer. The two notification switches load from the
 * server, and toggling one recolours its row at once. Saving sends the change, shows a toast and
 * closes the screen, and reopening shows the saved values. With the server stopped, the error view
 * replaces the settings. open() waits until any one of three end views is visible, so both success
 * and failure end the wait.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void startBackend() {
        TestSupport.startBackend();
    }

    /** Opens the screen as MainActivity's menu does and waits for the Type 0 load. */
    private static SettingsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // A failed load also makes one of these views visible, so it returns instead of timing
        // out.
        TestSupport.waitUntil("the settings load", () -> shown(activity, R.id.ll_settings)
                || shown(activity, R.id.lyt_no_item_server_icon) || shown(activity, R.id.lyt_no_item_internet_icon));
        return activity;
    }

    private static boolean shown(SettingsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The switch's state with its row's icon, icon colour and text colour. */
    private static void assertRow(SettingsActivity activity, int switchId, int iconId, int textId, boolean on) {
        // An on row uses switch_color_primary for the icon tint and blue_grey_900 for the text; an
        // off row uses grey_40 for both.
        int colour = activity.getResources().getColor(on ? R.color.switch_color_primary : R.color.grey_40);
        ImageButton icon = activity.findViewById(iconId);
        assertEquals(on, ((SwitchCompat) activity.findViewById(switchId)).isChecked());
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        // The icon is checked by the drawable resource it was made from, on or off.
        assertEquals(on ? R.drawable.ic_notifications_on : R.drawable.ic_notifications_off,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(on ? R.color.blue_grey_900 : R.color.grey_40),
                ((TextView) activity.findViewById(textId)).getCurrentTextColor());
    }

    @Test
    public void theSwitchesLoadChangeSaveAndComeBackSaved() {
        SettingsActivity activity = open();
        // Both switches start on, as the server first reports them.
        assertRow(activity, R.id.sw_Settings, R.id.ib_Settings, R.id.tv_SettingsName, true);
        assertRow(activity, R.id.sw_Settings_2, R.id.ib_Settings_2, R.id.tv_SettingsName_2, true);

        // The click flips the first switch, and its row must recolour before any save.
        activity.findViewById(R.id.sw_Settings).performClick();
        assertRow(activity, R.id.sw_Settings, R.id.ib_Settings, R.id.tv_SettingsName, false);
        activity.findViewById(R.id.saveSettings).performClick();
        // The save request replies on another thread, so the toast is waited for after this looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.waitUntil("the saved toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.settings_saved),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        // Another second of looper time lets the screen finish itself after the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());

        // A fresh screen loads again from the server. The first switch being off proves the save
        // reached it, and the second stays on.
        SettingsActivity reopened = open();
        assertRow(reopened, R.id.sw_Settings, R.id.ib_Settings, R.id.tv_SettingsName, false);
        assertRow(reopened, R.id.sw_Settings_2, R.id.ib_Settings_2, R.id.tv_SettingsName_2, true);
    }

    @Test
    public void aFailedLoadShowsTheErrorView() {
        // With the server stopped, the settings load fails.
        BackendServer.stop();
        try {
            SettingsActivity activity = open();
            assertTrue(shown(activity, R.id.lyt_no_item_server_icon));
            assertFalse(shown(activity, R.id.ll_settings));
        } finally {
            // Restarted in finally, so later tests find the server running even when an assertion
            // above fails.
            TestSupport.startBackend();
        }
    }
}
