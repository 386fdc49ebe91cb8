/*
 * Tests the settings screen's four switches. Each one starts at its default, and a simulated tap
 * flips it and stores the new value in the default shared preferences. The change also reaches
 * static flags on AuthActivity and SafeListActivity. A new screen then shows the stored states,
 * and loadPreferences copies them back into the flags.
 */
package com.app.passwordkeeper;

import static com.app.passwordkeeper.TestData.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeParameterActivityTest {

    /**
     * SWITCHES and KEYS are parallel arrays: index i pairs a switch's view id with the preference
     * key it writes, so their orders must match.
     */
    private static final int[] SWITCHES = {R.id.switch_login_default, R.id.switch_password_default, R.id.switch_use_bio, R.id.switch_no_logo};
    private static final String[] KEYS = {"key_default_login", "key_default_password", "key_use_biometry", "key_no_logo"};

    private static void touch(SwitchCompat view) {
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP at (1,1) with the same time count as a tap, and idle() runs the posted
        // main-looper work so the value is saved before the asserts.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void fourSwitchesAreSavedOnATouchAndShownAgain() {
        SafeParameterActivity settings = Robolectric.setupActivity(SafeParameterActivity.class);
        boolean[] defaults = {true, true, false, false};
        for (int i = 0; i < 4; i++) {
            SwitchCompat view = settings.findViewById(SWITCHES[i]);
            assertEquals(defaults[i], view.isChecked());
            touch(view);
            assertEquals(!defaults[i], PreferenceManager.getDefaultSharedPreferences(context()).getBoolean(KEYS[i], defaults[i]));
        }
        assertFalse(AuthActivity.defaultLoginEnabled);
        assertTrue(SafeListActivity.noLogo);

        settings = Robolectric.setupActivity(SafeParameterActivity.class);
        for (int i = 0; i < 4; i++) {
            assertEquals(!defaults[i], ((SwitchCompat) settings.findViewById(SWITCHES[i])).isChecked());
        }
        // The flag is set to true first, so the false read afterwards can only come from
        // loadPreferences reading the stored, toggled value.
        AuthActivity.defaultPasswordEnabled = true;
        SafeParameterActivity.loadPreferences(context());
        assertFalse(AuthActivity.defaultPasswordEnabled);
        assertTrue(AuthActivity.biometryEnabled);
    }
}
