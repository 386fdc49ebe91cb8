/*
 * Checks the start screen: it shows the Google sign-in button, takes the "key_no_logo" preference
 * into SafeListActivity.noLogo, and continuing without signing in opens AuthActivity and leaves
 * MainActivity.driveStorage null.
 */
package com.app.passwordkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.SignInButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenContinuesToAuthWithoutDrive() {
        // The preference is written with commit, which is synchronous, before the activity is set
        // up; the assertion below expects noLogo to follow it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("key_no_logo", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull((SignInButton) activity.findViewById(R.id.sign_in_button));
        assertTrue(SafeListActivity.noLogo);

        activity.onContinue(null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, MainActivity.driveStorage);
    }
}
